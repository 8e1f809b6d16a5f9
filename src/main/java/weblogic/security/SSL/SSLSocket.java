package weblogic.security.SSL;

import java.net.Socket;

import weblogic.socket.SSLFilter;

/**
 * A socket that speaks SSL. Compile-only here: the SSL issue makes it.
 */
public abstract class SSLSocket extends Socket {
  public abstract SSLFilter getSSLFilter();
}
