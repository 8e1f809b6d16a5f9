package weblogic.iiop;

import java.net.InetAddress;
import java.net.UnknownHostException;

import weblogic.rmi.extensions.HostID;

/**
 * The host and port an IOR names, the host resolved.
 */
public final class HostIDImpl implements HostID {

  private final InetAddress address;
  private final int port;

  public HostIDImpl(String host, int port) throws UnknownHostException {
    address = InetAddress.getByName(host);
    this.port = port;
  }
}
