package weblogic.socket;

/**
 * What NTSocketMuxer keeps of one socket: its descriptor, the handle of its native record and
 * the state of its read.
 */
final class IORecord {
  int fd;
  int ptr;
  long lastActive;
  boolean ioPending;
  boolean isShutdown;
  boolean shouldBeDeleted;

  public String toString() {
    return "IORecord fd=" + fd + " ptr=" + ptr + " ioPending=" + ioPending
      + " isShutdown=" + isShutdown + " shouldBeDeleted=" + shouldBeDeleted;
  }
}
