package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;

import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.RemoteObjectReference;
import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.OIDManager;
import weblogic.rmi.internal.Utilities;
import weblogic.t3.srvr.T3Srvr;

/**
 * Turns stubs into IORs.
 */
public final class IIOPReplacer {

  private static final IIOPReplacer theOne = new IIOPReplacer();

  private IIOPReplacer() {}

  public static IIOPReplacer getIIOPReplacer() {
    return theOne;
  }

  /**
   * The IOR of the object behind the stub: the IOR it calls through, or, for an object this
   * server exports, an IOR of the server's address and listen port, typed by the object's first
   * remote interface, that reaches the object by its id.
   */
  public IOR getIORFromStub(Stub stub) throws IOException {
    RemoteObjectReference ref = Stub.getRemoteObjectReference(stub);
    if (ref instanceof IIOPRemoteRef) return ((IIOPRemoteRef) ref).getIOR();
    T3Srvr srvr = T3Srvr.getT3Srvr();
    if (ref == null || srvr == null || !JVMID.localID().equals(ref.getHostID())) {
      throw new IOException("No IOR for " + stub + ": it is neither an IIOP reference nor one of this server's objects");
    }
    int oid = ref.getObjectID();
    Class[] is = Utilities.getRemoteInterfaces(OIDManager.getOIDManager().getServerObjectReference(oid).getImplementation().getClass());
    String host = JVMID.localID().address().getHostAddress();
    return new IOR(ConnectionManager.getORB(), "RMI:" + (is.length == 0 ? "java.rmi.Remote" : is[0].getName()) + ":0000000000000000",
                   host, srvr.getListener().getPort(), new ObjectKey(host, oid).getEncapsulation());
  }
}
