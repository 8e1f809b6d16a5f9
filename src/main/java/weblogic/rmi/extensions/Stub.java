package weblogic.rmi.extensions;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Remote;

import weblogic.rmi.internal.Utilities;

/**
 * The client's view of a remote object: it sends each call through its reference, to the
 * method of the same index in the object's method table.
 */
public abstract class Stub implements Remote, Serializable {

  private RemoteObjectReference ref;

  protected abstract int get_weblogic_template_version();

  public static void setRemoteObjectReference(Stub stub, RemoteObjectReference ref) {
    stub.ref = ref;
  }

  public static RemoteObjectReference getRemoteObjectReference(Stub stub) {
    return stub.ref;
  }

  /** The method table: the methods of the stub's interfaces, in the order of their signatures. */
  public Method[] get_weblogic_methods() {
    return Utilities.getMethods(Utilities.getRemoteInterfaces(getClass()));
  }

  public boolean equals(Object o) {
    return o instanceof Stub && ref != null && ref.equals(((Stub) o).ref);
  }

  public int hashCode() {
    return ref == null ? 0 : ref.hashCode();
  }

  public String toString() {
    return getClass().getName() + "[" + ref + "]";
  }
}
