package weblogic.rmi.internal;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import weblogic.rjvm.ConnectionManager;
import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.HostID;
import weblogic.rmi.extensions.RemoteObjectReference;
import weblogic.rmi.extensions.Request;

/**
 * A reference to an object exported by a JVM: the JVM's id and the object's id there. Calls go
 * over the connection to that JVM.
 */
public final class BasicRemoteRef implements RemoteObjectReference, Serializable {

  private final JVMID host;
  private final int oid;

  public BasicRemoteRef(JVMID host, int oid) {
    this.host = host;
    this.oid = oid;
  }

  public Request getRequest(Method method, int methodIndex) throws IOException {
    return ConnectionManager.forPeer(host).newRequest(oid, methodIndex);
  }

  public int getObjectID() {
    return oid;
  }

  public HostID getHostID() {
    return host;
  }

  public boolean equals(Object o) {
    return o instanceof BasicRemoteRef && ((BasicRemoteRef) o).oid == oid && ((BasicRemoteRef) o).host.equals(host);
  }

  public int hashCode() {
    return host.hashCode() ^ oid;
  }

  public String toString() {
    return "oid " + oid + " at " + host.objectToString();
  }
}
