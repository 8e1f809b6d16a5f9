package weblogic.socket;

import java.io.InputStream;

/**
 * A message of a JVM connection, read from the list of chunks it came in: the bytes from skip up
 * to length, counted from the start of the first chunk.
 */
public class ChunkedInputStream extends InputStream {

  private Chunk chunk;
  private int pos;
  private int left;

  public static ChunkedInputStream newChunkedInputStream() {
    return new ChunkedInputStream();
  }

  public ChunkedInputStream init(Chunk head, int length, int skip) {
    chunk = head;
    left = length - skip;
    pos = skip;
    return this;
  }

  /** Moves to the next chunk when this one is read; false at the end of the message. */
  private boolean ready() {
    while (left > 0 && pos >= chunk.end) {
      pos -= chunk.end;
      chunk = chunk.next;
    }
    return left > 0;
  }

  public int read() {
    if (!ready()) return -1;
    left--;
    return chunk.buf[pos++] & 0xff;
  }

  public int read(byte[] b, int off, int len) {
    if (len == 0) return 0;
    if (!ready()) return -1;
    int n = Math.min(Math.min(len, left), chunk.end - pos);
    System.arraycopy(chunk.buf, pos, b, off, n);
    pos += n;
    left -= n;
    return n;
  }

  public int available() {
    return left;
  }
}
