package weblogic.rmi.extensions;

import java.lang.reflect.Method;
import java.util.Hashtable;

import weblogic.rmi.internal.ProxyStub;
import weblogic.rmi.internal.ReflectiveSkeleton;
import weblogic.rmi.internal.Utilities;

/**
 * What an exported class needs to be called: its skeleton, the stub its clients get, and the
 * method table both index. A class with a generated skeleton and stub is named in GENERATED;
 * every other class has the reflective skeleton and a proxy stub over its interfaces.
 */
public final class Descriptor {

  /** Implementation class, its skeleton, its stub. */
  private static final String[][] GENERATED = {
    {"weblogic.jdbc20.rmi.internal.PreparedStatement",
     "weblogic.jdbc20.rmi.internal.WLSkel546d4f2ws6k72305kc2x3c4n441561",
     "weblogic.jdbc20.rmi.internal.PreparedStatementStub"},
  };

  private static final Hashtable descriptors = new Hashtable();
  private static final Skeleton reflective = new ReflectiveSkeleton();

  private final Class[] interfaces;
  private final Skeleton skeleton;
  private final Class stubClass;
  private final Stub stub;
  private final Method[] methods;

  private Descriptor(Class c) throws ReflectiveOperationException {
    interfaces = Utilities.getRemoteInterfaces(c);
    String[] g = null;
    for (int i = 0; i < GENERATED.length; i++) {
      if (GENERATED[i][0].equals(c.getName())) g = GENERATED[i];
    }
    if (g == null) {
      skeleton = reflective;
      stubClass = null;
      stub = new ProxyStub(interfaces);
    } else {
      skeleton = (Skeleton) Utilities.classForName(g[1]).getDeclaredConstructor().newInstance();
      stubClass = Utilities.classForName(g[2]);
      stub = (Stub) stubClass.getDeclaredConstructor().newInstance();
    }
    methods = stub.get_weblogic_methods();
  }

  public static Descriptor forClass(Class c) {
    Descriptor d = (Descriptor) descriptors.get(c);
    if (d == null) {
      try {
        d = new Descriptor(c);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("No stub or skeleton for " + c.getName() + ": " + e);
      }
      descriptors.put(c, d);
    }
    return d;
  }

  /** A stub of the class, with no reference. */
  public Stub getStub() {
    return stub;
  }

  public Skeleton getSkeleton() {
    return skeleton;
  }

  public Method[] getMethods() {
    return methods;
  }

  /** A stub that calls through the reference. */
  public Stub newStub(RemoteObjectReference ref) {
    Stub s;
    try {
      s = stubClass == null ? new ProxyStub(interfaces) : (Stub) stubClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e.toString());
    }
    Stub.setRemoteObjectReference(s, ref);
    return s;
  }
}
