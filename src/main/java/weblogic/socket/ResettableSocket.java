package weblogic.socket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * An accepted socket whose first bytes the protocols read in turn to decide which of them it is.
 */
public final class ResettableSocket {

  private final Socket sock;
  private byte[] prefix = new byte[0];

  public ResettableSocket(Socket sock) {
    this.sock = sock;
  }

  /**
   * Reads until n bytes are held (never more), then returns all the bytes held so far.
   */
  public byte[] getPrefix(int n) throws IOException {
    if (n > prefix.length) {
      byte[] b = new byte[n];
      System.arraycopy(prefix, 0, b, 0, prefix.length);
      InputStream in = sock.getInputStream();
      for (int have = prefix.length; have < n; ) {
        int r = in.read(b, have, n - have);
        if (r < 0) throw new EOFException("Connection closed after " + have + " bytes from " + this);
        have += r;
      }
      prefix = b;
    }
    return prefix;
  }

  public Socket getSocket() {
    return sock;
  }

  public String toString() {
    return sock.toString();
  }
}
