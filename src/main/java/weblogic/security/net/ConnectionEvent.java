package weblogic.security.net;

import java.net.InetAddress;

/**
 * A connection that has come in, for a connection filter to judge.
 */
public final class ConnectionEvent {

  private final InetAddress remoteAddress;
  private final int remotePort;
  private final int localPort;
  private final String protocol;

  public ConnectionEvent(InetAddress remoteAddress, int remotePort, int localPort, String protocol) {
    this.remoteAddress = remoteAddress;
    this.remotePort = remotePort;
    this.localPort = localPort;
    this.protocol = protocol;
  }

  public InetAddress getRemoteAddress() { return remoteAddress; }

  public int getRemotePort() { return remotePort; }

  public int getLocalPort() { return localPort; }

  /** "t3", "t3s", "GIOP", "HTTP" or "HTTPS". */
  public String getProtocol() { return protocol; }

  public String toString() {
    return protocol + " connection from " + remoteAddress.getHostAddress() + ":" + remotePort
      + " to port " + localPort;
  }
}
