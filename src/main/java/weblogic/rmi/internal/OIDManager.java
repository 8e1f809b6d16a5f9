package weblogic.rmi.internal;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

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
 * and replaced by its stub, and stays exported while a connection that got the stub is open; one
 * exported by code stays until it is unexported. A stub of one of this JVM's objects that comes
 * back is its object again. Ids below 100 are kept for the objects exported under a known id.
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

  /** Exports the object under the id, or a new id when oid is -1, until it is unexported. */
  public synchronized ServerObjectReference export(Object impl, int oid) {
    ServerReference ref = (ServerReference) byImpl.get(impl);
    if (ref == null) ref = add(impl, oid == -1 ? nextOid++ : oid);
    ref.holders = null;
    return ref;
  }

  private ServerReference add(Object impl, int oid) {
    ServerReference ref = new ServerReference(oid, impl);
    byImpl.put(impl, ref);
    byOid.put(Integer.valueOf(oid), ref);
    return ref;
  }

  /** Calls through the object's stub fail from now on. */
  public synchronized void unexport(Object impl) {
    ServerReference ref = (ServerReference) byImpl.remove(impl);
    if (ref != null) byOid.remove(Integer.valueOf(ref.oid));
  }

  /** What travels in place of the object: a stub for a remote object, else the object. */
  public Object replaceObject(Object obj) throws IOException {
    return replaceObject(obj, null);
  }

  /**
   * The same, for a holder of the stub (a connection): an object it exports so stays exported
   * while a holder holds its stub.
   */
  public Object replaceObject(Object obj, Object holder) {
    if (obj instanceof Stub) return obj;
    ProxyStub ps = ProxyStub.of(obj);
    if (ps != null) return ps;
    if (!(obj instanceof Remote)) return obj;
    synchronized (this) {
      if (holder == null) return ((ServerReference) export(obj, -1)).getStub();
      ServerReference ref = (ServerReference) byImpl.get(obj);
      if (ref == null) {
        ref = add(obj, nextOid++);
        ref.holders = new HashSet();
      }
      if (ref.holders != null) ref.holders.add(holder);
      return ref.getStub();
    }
  }

  /**
   * The holder is gone: the objects that only it held are unexported, and those that are
   * Unreferenced are told.
   */
  public void release(Object holder) {
    ArrayList gone = new ArrayList();
    synchronized (this) {
      for (Iterator i = byImpl.values().iterator(); i.hasNext(); ) {
        ServerReference ref = (ServerReference) i.next();
        if (ref.holders != null && ref.holders.remove(holder) && ref.holders.isEmpty()) {
          i.remove();
          byOid.remove(Integer.valueOf(ref.oid));
          gone.add(ref.getImplementation());
        }
      }
    }
    for (int i = 0; i < gone.size(); i++) {
      if (gone.get(i) instanceof Unreferenced) {
        try {
          ((Unreferenced) gone.get(i)).unreferenced();
        } catch (RuntimeException e) {
          log.error("Failure releasing " + gone.get(i), e);
        }
      }
    }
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
   * Runs an incoming call on this thread, as the user it carries and in its transaction, and sends
   * its response: the result, or what the call threw.
   */
  public void dispatch(IncomingRequest req) {
    OutgoingResponse res = req.getResponseStream();
    ThreadStorage ts = ThreadStorage.current();
    AuthenticatedUser caller = ts.getUser();
    javax.transaction.Transaction tx = ts.getTransactionContext();
    try {
      try {
        ServerObjectReference ref = getServerObjectReference(req.getObjectID());
        ts.setUser(req.getUser());
        ts.setTransactionContext(req.getTxContext());
        ref.getDescriptor().getSkeleton().invoke(ref, req.getOperationID(), req, res);
      } catch (Throwable t) {
        res.sendThrowable(t);
        return;
      } finally {
        ts.setUser(caller);
        ts.setTransactionContext(tx);
      }
      res.send();
    } catch (IOException e) {
      log.error("Failure sending the response to a remote call", e);
    }
  }
}
