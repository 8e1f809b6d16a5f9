package weblogic.rmi.internal;

import java.util.HashSet;

import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.Descriptor;
import weblogic.rmi.extensions.ServerObjectReference;
import weblogic.rmi.extensions.Stub;

/**
 * An object this JVM exports: its id, its descriptor, the stub other JVMs get and the connections
 * that hold that stub.
 */
final class ServerReference implements ServerObjectReference {

  final int oid;
  private final Object impl;
  private final Descriptor descriptor;
  private Stub stub;
  /** The connections holding its stub; null while it is pinned, exported by code. */
  HashSet holders;

  ServerReference(int oid, Object impl) {
    this.oid = oid;
    this.impl = impl;
    descriptor = Descriptor.forClass(impl.getClass());
  }

  /** The stub, made when first asked for, once this JVM's id is known. */
  synchronized Stub getStub() {
    if (stub == null) stub = descriptor.newStub(new BasicRemoteRef(JVMID.localID(), oid));
    return stub;
  }

  public Object getImplementation() {
    return impl;
  }

  public Descriptor getDescriptor() {
    return descriptor;
  }
}
