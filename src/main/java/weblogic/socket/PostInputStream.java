package weblogic.socket;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a request: first the bytes that arrived with the headers, then the rest from the
 * socket, up to the content length.
 */
public final class PostInputStream extends InputStream {

  private final InputStream in;
  private byte[] buf;
  private int off;
  private int buffered;
  private int left;

  public PostInputStream(InputStream in) {
    this.in = in;
  }

  /** The next body is len bytes long, of which n already stand in buf at off. */
  public void setContentLength(int len, byte[] buf, int off, int n) {
    this.buf = buf;
    this.off = off;
    left = Math.max(len, 0);
    buffered = Math.min(n, left);
  }

  /** Forgets the body, between the requests of a connection. */
  public void clear() {
    buf = null;
    left = buffered = 0;
  }

  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  public int read(byte[] b, int o, int n) throws IOException {
    if (left <= 0) return -1;
    if (n == 0) return 0;
    n = Math.min(n, left);
    int r;
    if (buffered > 0) {
      r = Math.min(n, buffered);
      System.arraycopy(buf, off, b, o, r);
      off += r;
      buffered -= r;
    } else {
      r = in.read(b, o, n);
      if (r < 0) return -1;
    }
    left -= r;
    return r;
  }

  public int available() throws IOException {
    return buffered > 0 ? buffered : Math.min(left, in.available());
  }
}
