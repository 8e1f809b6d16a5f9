/*
 * Turns an IOR into a dynamic proxy that implements the remote interface named in its type ID,
 * CORBA Object and IIOPInvocationHandler, with this handler behind it. makeInvocationHandler
 * resolves the interface from the type ID and the target from the IOR through resolveObject. The
 * target is either a local implementation or a stub that calls over IIOP. invoke then routes each
 * proxy call: Object methods and interface methods go to that delegate, the handler interface gets
 * the stored IOR, and _is_a compares type IDs. The reflected Method objects that invoke compares
 * against are cached once in the static initializer.
 */
package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;

import org.omg.CORBA.MARSHAL;

import weblogic.rmi.RemoteException;
import weblogic.rmi.extensions.ServerObjectReference;
import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.OIDManager;
import weblogic.rmi.internal.ProxyStub;
import weblogic.rmi.internal.Utilities;

public class IIOPInvocationHandlerImpl implements InvocationHandler {
  /**
   * Guards every log call, so nothing is printed unless it is set to true.
   */
  private static boolean debug = false;
  private static Method hashCodeMethod,
                        equalsMethod,
                        toStringMethod,
                        isAMethod,
                        getIORFromHandlerMethod;
  private Class interfaceClass;
  private Remote delegate;
  private IOR ior;
  private String typeID;

  private static void log(String s) {
    System.out.println("<IIOPInvocationHandlerImpl>:\n" + s);
  }

  public IIOPInvocationHandlerImpl(Class interfaceClass,
                                   Remote delegate,
                                   IOR ior,
                                   String typeID) {
    this.interfaceClass = interfaceClass;
    this.delegate = delegate;
    this.ior = ior;
    this.typeID = typeID;
  }

  /**
   * Takes the text between the first and second colons of the type ID and turns slashes into dots,
   * so "IDL:pkg/Intf:1.0" loads pkg.Intf; a missing second colon or a failed load throws MARSHAL.
   */
  private static Class getInterfaceClass(String typeID) {
    if (debug) log("typeid = " + typeID);
    int nameStartIndex = typeID.indexOf(':'),
        nameEndIndex = typeID.indexOf(':', nameStartIndex + 1);
    // Requires the first colon past index 0, so an ID that starts with ':' is rejected like one
    // with no colons.
    if (nameStartIndex > 0 && nameEndIndex > 0) {
      String name = typeID.substring(nameStartIndex + 1, nameEndIndex).replace('/', '.');
      try {
        return Utilities.classForName(name);
      } catch (ClassNotFoundException e) {
        throw new MARSHAL();
      }
    } else {
      throw new MARSHAL();
    }
  }

  /**
   * Returns the local implementation when the object key was made by this server; otherwise it
   * returns a stub whose remote reference is a new IIOPRemoteRef over the same IOR.
   */
  public static Remote resolveObject(IOR ior) {
    byte[] objectKey = ior.getProfile().getObjectKey();
    // A key recognized as local skips the network path entirely, and the caller gets the server
    // object itself.
    if (ObjectKey.isUnmarshaledKeyWLS(objectKey)) {
      return (Remote)getLocalRefFromKey(objectKey);
    }
    String clName = Utils.getClassNameFromID(ior.getTypeId());
    if (debug) log("typeid = " + clName);
    if (clName == null) throw new MARSHAL();
    try {
      // Looks for a generated stub class named after the type ID's class with "_WLStub" appended;
      // it must have a public no-argument constructor, or MARSHAL is thrown.
      Class c = Utilities.classForName(clName + "_WLStub");
      Stub stub = (Stub)c.newInstance();
      Stub.setRemoteObjectReference(stub, new IIOPRemoteRef(ior));
      return (Remote)stub;
    } catch (ClassNotFoundException ce) {
      // No generated stub: the proxy stub over the remote interface, as for t3, calls through the
      // IOR. Without the interface, the generic stub only carries the reference.
      try {
        Class intf = Utilities.classForName(clName);
        if (intf.isInterface()) {
          ProxyStub proxy = new ProxyStub(new Class[] { intf });
          Stub.setRemoteObjectReference(proxy, new IIOPRemoteRef(ior));
          return (Remote)proxy.newProxy();
        }
      } catch (ClassNotFoundException unknown) {
      }
      // The fallback stub reports template version 3 and implements no remote interface of its
      // own.
      Stub stub = new Stub() {
        protected int get_weblogic_template_version() {
          return 3;
        }
      };
      Stub.setRemoteObjectReference(stub, new IIOPRemoteRef(ior));
      return (Remote)stub;
    } catch (InstantiationException ie) {
      throw new MARSHAL();
    } catch (IllegalAccessException iae) {
      throw new MARSHAL();
    }
  }

  /**
   * Looks the object ID in the key up in the OID manager; an unknown ID or a RemoteException
   * becomes MARSHAL.
   */
  private static Object getLocalRefFromKey(byte[] data) {
    ObjectKey key = new ObjectKey(data);
    int oid = key.getObjectID();
    try {
      ServerObjectReference ref = OIDManager.getOIDManager().getServerObjectReference(oid);
      if (ref == null) throw new MARSHAL();
      return (Remote)ref.getImplementation();
    } catch (RemoteException re) {
      throw new MARSHAL();
    }
  }

  /**
   * The interface is resolved before the target, so an unloadable type ID fails with MARSHAL
   * before any stub is built; the proxy is defined in that interface's class loader.
   */
  public static org.omg.CORBA.Object makeInvocationHandler(IOR ior) {
    String typeID = ior.getTypeId();
    Class intf = getInterfaceClass(typeID);
    Remote remote = resolveObject(ior);
    IIOPInvocationHandlerImpl handler = new IIOPInvocationHandlerImpl(intf,
                                                                      remote,
                                                                      ior,
                                                                      typeID);
    org.omg.CORBA.Object stub = (org.omg.CORBA.Object)
                                Proxy.newProxyInstance(intf.getClassLoader(),
                                                       new Class[] { intf,
                                                                     org.omg.CORBA.Object.class,
                                                                     IIOPInvocationHandler.class },
                                                       handler);
    return stub;
  }

  /**
   * Returns the ior for this handler.
   */
  public IOR getIORFromHandler() {
    return ior;
  }

  /**
   * The order of tests matters because isAssignableFrom also matches supertypes, and the first
   * match decides which target a method is sent to.
   */
  public Object invoke(Object proxy, Method method, Object[] args)
                                               throws Throwable {
    Class declaring = method.getDeclaringClass();
    // Checked first, since Object is assignable from every delegate class and would otherwise fall
    // into the reflective call below.
    if (declaring == Object.class) {
      if (method.equals(hashCodeMethod)) {
        // hashCode, equals and toString all answer from the delegate, so two proxies over equal
        // delegates hash and compare alike.
        return new Integer(delegate.hashCode());
      } else if (method.equals(equalsMethod)) {
        return delegate.equals(args[0])?Boolean.TRUE:Boolean.FALSE;
      } else if (method.equals(toStringMethod)) {
        return delegate.toString();
      } else {
        throw new InternalError("unexpected Object method: " + method);
      }
    } else if (declaring.isAssignableFrom(delegate.getClass())) {
      try {
        return method.invoke(delegate, args);
      } catch (InvocationTargetException ete) {
        throw ete.getTargetException();
      }
    } else if (declaring.isAssignableFrom(IIOPInvocationHandler.class)) {
      return ior;
    } else if (declaring.isAssignableFrom(org.omg.CORBA.Object.class)) {
      // Exact string match only: with typeID "IDL:pkg/Intf:1.0", _is_a("IDL:pkg/Intf:1.0") is true
      // and any other ID, including a base interface, is false.
      if (method.equals(isAMethod)) {
        if (args.length == 1 && args[0] instanceof String) {
          return new Boolean(typeID.equals((String)args[0]));
        } else {
          throw new InternalError("unexpected argument ["
                                  + args[0]
                                  + "] to CORBA.Object method: " + method);
        }
      } else {
        throw new InternalError("unexpected CORBA.Object method: " + method);
      }
    } else {
      throw new InternalError("unexpected method: " + method);
    }
  }

  // Cache methods
  static {
    // A missing method is rethrown as NoSuchMethodError, so the class then fails to initialize
    // instead of running with null cached methods.
    try {
      hashCodeMethod = Object.class.getMethod("hashCode", null);
      equalsMethod = Object.class.getMethod("equals", new Class[] { Object.class });
      toStringMethod = Object.class.getMethod("toString", null);
      isAMethod = org.omg.CORBA.Object.class.getMethod("_is_a", new Class[] { String.class });
      getIORFromHandlerMethod =  IIOPInvocationHandler.class.getMethod("getIORFromHandler", null);
    } catch (NoSuchMethodException nsme) {
      throw new java.lang.NoSuchMethodError(nsme.getMessage());
    }
  }

}
