package weblogic.socket;

/**
 * The SSL layer between the muxer and a connection. Compile-only here: the SSL issue makes it.
 */
public abstract class SSLFilter implements MuxableSocket {
  public abstract void setDelegate(MuxableSocket delegate);
  public abstract void activate();
  public abstract void asyncOn();
  public abstract void asyncOff();
}
