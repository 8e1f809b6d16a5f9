package weblogic.socket;

/**
 * A read the native library reports to NTSocketMuxer: it sets both fields by name.
 */
final class GetData {
  int fd;
  int numBytes;

  void clear() {
    fd = -1;
    numBytes = 0;
  }

  public String toString() {
    return "GetData fd=" + fd + " numBytes=" + numBytes;
  }
}
