package weblogic.rmi.internal;

import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.Descriptor;
import weblogic.rmi.extensions.ServerObjectReference;
import weblogic.rmi.extensions.Stub;

/**
 * An object this JVM exports: its id, its descriptor and the stub other JVMs get.
 */
final class ServerReference implements ServerObjectReference {

  final int oid;
  private final Object impl;
  private final Descriptor descriptor;
  private Stub stub;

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
