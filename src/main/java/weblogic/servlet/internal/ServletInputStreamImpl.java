/*
 * Passes each read and available call for a request body to the wrapped input stream, so the
 * servlet reads the bytes the connection supplies, with no buffering or counting of its own.
 */
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * The body of a request, as the servlet reads it.
 */
public class ServletInputStreamImpl extends ServletInputStream {

  private final InputStream in;

  public ServletInputStreamImpl(InputStream in) {
    this.in = in;
  }

  public int read() throws IOException {
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  public int available() throws IOException {
    return in.available();
  }
}
