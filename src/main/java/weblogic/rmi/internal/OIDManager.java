package weblogic.rmi.internal;

import java.io.IOException;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.IdentityHashMap;

import weblogic.common.internal.LogOutputStream;
import weblogic.common.internal.ThreadStorage;
import weblogic.rjvm.JVMID;
import weblogic.rmi.RemoteException;
import weblogic.rmi.extensions.IncomingRequest;
import weblogic.rmi.extensions.OutgoingResponse;
import weblogic.rmi.extensions.RemoteObjectReference;
import weblogic.rmi.extensions.ServerObjectReference;
import weblogic.rmi.extensions.Stub;
import weblogic.security.acl.internal.AuthenticatedUser;

/**
 * The objects this JVM exports, by object id. A remote object written to another JVM is exported
 * and replaced by its stub; a stub of one of this JVM's objects that comes back is its object
 * again. Ids below 100 are kept for the objects exported under a known id.
 */
public final class OIDManager {

  private static final OIDManager theOne = new OIDManager();
  private static final LogOutputStream log = new LogOutputStream("RMI");

  private final HashMap byOid = new HashMap();
  private final IdentityHashMap byImpl = new IdentityHashMap();
  private int nextOid = 100;

  private OIDManager() {}

  public static OIDManager getOIDManager() {
    return theOne;
  }

  public synchronized ServerObjectReference getServerObjectReference(int oid) throws RemoteException {
    ServerObjectReference ref = (ServerObjectReference) byOid.get(Integer.valueOf(oid));
    if (ref == null) throw new RemoteException("No object with id " + oid + " is exported");
    return ref;
  }

  /** Exports the object under the id, or a new id when oid is -1; returns its stub. */
  public synchronized Stub export(Object impl, int oid) {
    ServerReference ref = (ServerReference) byImpl.get(impl);
    if (ref == null) {
      ref = new ServerReference(oid == -1 ? nextOid++ : oid, impl);
      byImpl.put(impl, ref);
      byOid.put(Integer.valueOf(ref.oid), ref);
    }
    return ref.getStub();
  }

  /** Calls through the object's stub fail from now on. */
  public synchronized void unexport(Object impl) {
    ServerReference ref = (ServerReference) byImpl.remove(impl);
    if (ref != null) byOid.remove(Integer.valueOf(ref.oid));
  }

  /** What travels in place of the object: a stub for a remote object, else the object. */
  public Object replaceObject(Object obj) throws IOException {
    if (obj instanceof Stub) return obj;
    ProxyStub ps = ProxyStub.of(obj);
    if (ps != null) return ps;
    return obj instanceof Remote ? export(obj, -1) : obj;
  }

  /** What a stub that arrived stands for: this JVM's own object, or a proxy over the stub. */
  public Object resolveObject(Object obj) {
    if (!(obj instanceof Stub)) return obj;
    RemoteObjectReference ref = Stub.getRemoteObjectReference((Stub) obj);
    if (ref instanceof BasicRemoteRef && JVMID.localID().equals(ref.getHostID())) {
      synchronized (this) {
        ServerObjectReference local = (ServerObjectReference) byOid.get(Integer.valueOf(ref.getObjectID()));
        if (local != null) return local.getImplementation();
      }
    }
    return obj instanceof ProxyStub ? ((ProxyStub) obj).newProxy() : obj;
  }

  /**
   * Runs an incoming call on this thread, as the user it carries, and sends its response: the
   * result, or what the call threw.
   */
  public void dispatch(IncomingRequest req) {
    OutgoingResponse res = req.getResponseStream();
    ThreadStorage ts = ThreadStorage.current();
    AuthenticatedUser caller = ts.getUser();
    try {
      try {
        ServerObjectReference ref = getServerObjectReference(req.getObjectID());
        ts.setUser(req.getUser());
        ref.getDescriptor().getSkeleton().invoke(ref, req.getOperationID(), req, res);
      } catch (Throwable t) {
        res.sendThrowable(t);
        return;
      } finally {
        ts.setUser(caller);
      }
      res.send();
    } catch (IOException e) {
      log.error("Failure sending the response to a remote call", e);
    }
  }
}
