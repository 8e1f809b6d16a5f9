/*
 * Identifies a JVM to the connection layer; ids are compared, hashed and printed through one
 * string form, so two are equal exactly when all five fields print the same.
 */
package weblogic.rjvm;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import weblogic.rmi.extensions.HostID;
import weblogic.t3.srvr.T3Srvr;

/**
 * Names a JVM: a random number, its address, its server's name and its listen ports. Written as
 * "NUMBER/ADDRESS/NAME/PORT/SSLPORT", the address as a packed IPv4 number.
 */
public final class JVMID implements Serializable, HostID {

  private static JVMID local;

  private final long number;
  private final InetAddress address;
  private final String name;
  private final int port;
  private final int sslPort;

  private JVMID(long number, InetAddress address, String name, int port, int sslPort) {
    this.number = number;
    this.address = address;
    this.name = name;
    this.port = port;
    this.sslPort = sslPort;
  }

  /** The id of this JVM: in the server, with its name and listen port. */
  public static synchronized JVMID localID() {
    // Made once per JVM and cached; the address prefers the server listener's bind address, then
    // the local host, then loopback when the host cannot be resolved.
    if (local == null) {
      T3Srvr srvr = T3Srvr.getT3Srvr();
      InetAddress addr = srvr == null || srvr.getListener() == null ? null : srvr.getListener().getBindAddress();
      try {
        if (addr == null) addr = InetAddress.getLocalHost();
      } catch (UnknownHostException e) {
        addr = InetAddress.getLoopbackAddress();
      }
      // Masking the sign bit keeps the random number non-negative; outside a server the name is
      // "client" and the port -1, and the SSL port is always -1 here.
      local = new JVMID(new SecureRandom().nextLong() & Long.MAX_VALUE, addr,
                        srvr == null ? "client" : srvr.serverName(),
                        srvr == null || srvr.getListener() == null ? -1 : srvr.getListener().getPort(), -1);
    }
    return local;
  }

  public InetAddress address() {
    return address;
  }

  public String objectToString() {
    byte[] a = address.getAddress();
    String host = address.getHostAddress();
    if (a.length == 4) {
      host = Integer.toString((a[0] & 0xff) << 24 | (a[1] & 0xff) << 16 | (a[2] & 0xff) << 8 | (a[3] & 0xff));
    }
    return number + "/" + host + "/" + name + "/" + port + "/" + sslPort;
  }

  public boolean equals(Object o) {
    return o instanceof JVMID && ((JVMID) o).objectToString().equals(objectToString());
  }

  public int hashCode() {
    return objectToString().hashCode();
  }
}
