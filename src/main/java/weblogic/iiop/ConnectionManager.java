package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.core.Profile;
import com.sun.corba.se.internal.iiop.ORB;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import weblogic.security.acl.internal.AuthenticatedUser;
import weblogic.socket.JVMSocket;
import weblogic.socket.JVMSocketManager;

/**
 * The IIOP connections of this JVM: one end point for each host and port it calls, and one for
 * each connection accepted. Every incoming request comes from this one peer, as a guest: GIOP 1.0
 * carries no credentials.
 */
public final class ConnectionManager {

  private static final ConnectionManager theOne = new ConnectionManager();
  private static final ORB orb = new ORB();

  private final Hashtable endPoints = new Hashtable();

  private ConnectionManager() {}

  public static ConnectionManager getConnectionManager() {
    return theOne;
  }

  public static ORB getORB() {
    return orb;
  }

  /** The peer every IIOP request comes from. */
  public static Object getIIOPSingletonRJVM() {
    return theOne;
  }

  public AuthenticatedUser getUser() {
    return null;
  }

  /** The connection to the host and port of the IOR's profile, opened when there is none. */
  public EndPointImpl findOrCreateEndPoint(IOR ior) throws IOException {
    Profile p = ior.getProfile();
    String key = p.getHost() + ":" + p.getPort();
    synchronized (endPoints) {
      EndPointImpl ep = (EndPointImpl) endPoints.get(key);
      if (ep == null || ep.isClosed()) {
        JVMSocket s = JVMSocketManager.create(JVMSocketManager.PRT_IIOP, InetAddress.getByName(p.getHost()), p.getPort());
        ep = new EndPointImpl(this, s);
        s.setDispatcher(ep);
        endPoints.put(key, ep);
      }
      return ep;
    }
  }

  void remove(EndPointImpl ep) {
    endPoints.values().remove(ep);
  }
}
