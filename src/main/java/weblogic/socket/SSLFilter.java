package weblogic.socket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;
import weblogic.security.SSL.SSLSocket;

/**
 * The SSL layer between the socket muxer and a connection (t3 or HTTP) over an SSLSocket: the
 * muxer reads ciphertext into the socket's buffer, and the filter hands the plaintext of each
 * whole record on to its delegate, whose messages the muxer then dispatches.
 */
public class SSLFilter implements MuxableSocket {

  private final SSLSocket sock;
  private MuxableSocket delegate;

  public SSLFilter(SSLSocket sock) {
    this.sock = sock;
  }

  public void setDelegate(MuxableSocket delegate) {
    this.delegate = delegate;
  }

  /**
   * Hands the muxer the connection, once the plaintext already decrypted (what came with the
   * protocol's first bytes) has reached the delegate.
   */
  public void activate() {
    SocketMuxer.getMuxer().register(this);
    try {
      push();
    } catch (IOException e) {
      hasException(e);
      return;
    }
    if (delegate.isMessageComplete()) {
      Kernel.execute(new ExecuteRequest() {
        public void execute(ExecuteThread thd) {
          delegate.dispatch();
        }
      });
    } else {
      SocketMuxer.getMuxer().read(this);
    }
  }

  /** The delegate's thread now reads through the socket's stream, until asyncOn. */
  public void asyncOff() {
  }

  /** Back to the muxer's reads: what the stream has decrypted and left goes to the delegate. */
  public void asyncOn() {
    try {
      push();
    } catch (IOException e) {
      hasException(e);
    }
  }

  /**
   * Moves the plaintext of the whole records read so far into the delegate's buffer, a buffer's
   * room at a time: all of it for t3, whose messages follow each other; for HTTP only until the
   * request's headers are complete, as a plain read would, and its body stays for the socket's
   * stream.
   */
  private void push() throws IOException {
    while (!(delegate instanceof MuxableSocketHTTP && delegate.isMessageComplete())) {
      byte[] b = delegate.getBuffer();
      int off = delegate.getBufferOffset();
      int n = sock.readDecrypted(b, off, b.length - off);
      if (n <= 0) return;
      delegate.incrementBufferOffset(n);
    }
  }

  public byte[] getBuffer() {
    return sock.getNetBuffer();
  }

  public int getBufferOffset() {
    return sock.getNetOffset();
  }

  public void incrementBufferOffset(int n) throws MaxMessageSizeExceededException {
    sock.addNetBytes(n);
    try {
      push();
    } catch (MaxMessageSizeExceededException e) {
      throw e;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public boolean isMessageComplete() {
    return delegate.isMessageComplete();
  }

  public void dispatch() {
    delegate.dispatch();
  }

  public void endOfStream() {
    delegate.endOfStream();
  }

  public void hasException(Throwable t) {
    delegate.hasException(t instanceof UncheckedIOException ? t.getCause() : t);
  }

  public Socket getSocket() {
    return sock;
  }

  public Socket getRawSocket() {
    return sock.getRawSocket();
  }

  public int getIdleTimeoutSecs() {
    return delegate.getIdleTimeoutSecs();
  }

  public boolean isClosed() {
    return delegate.isClosed();
  }
}
