package weblogic.rmi.internal;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

import weblogic.rmi.extensions.Stub;

/**
 * The stub of a remote object: it travels as its interfaces and its reference, and on arrival
 * becomes a java.lang.reflect.Proxy over those interfaces that sends each call through the
 * reference, to the method of the same signature in the object's table. The table is that of the
 * interfaces; a generated stub extends this one with the table of its skeleton.
 */
public class ProxyStub extends Stub implements InvocationHandler {

  private final Class[] interfaces;
  private transient Map indexes;

  public ProxyStub(Class[] interfaces) {
    this.interfaces = interfaces;
  }

  protected int get_weblogic_template_version() {
    return 4;
  }

  public Method[] get_weblogic_methods() {
    return Utilities.getMethods(interfaces);
  }

  /** The proxy that callers use. */
  public Object newProxy() {
    ClassLoader l = Thread.currentThread().getContextClassLoader();
    for (int i = interfaces.length - 1; i >= 0; i--) {
      if (interfaces[i].getClassLoader() != null) l = interfaces[i].getClassLoader();
    }
    return Proxy.newProxyInstance(l, interfaces, this);
  }

  /** The stub behind one of its proxies; null for any other object. */
  public static ProxyStub of(Object o) {
    if (o == null || !Proxy.isProxyClass(o.getClass())) return null;
    InvocationHandler h = Proxy.getInvocationHandler(o);
    return h instanceof ProxyStub ? (ProxyStub) h : null;
  }

  private synchronized Integer indexOf(Method m) {
    if (indexes == null) {
      indexes = new HashMap();
      Method[] ms = get_weblogic_methods();
      for (int i = 0; i < ms.length; i++) indexes.put(Utilities.signature(ms[i]), Integer.valueOf(i));
    }
    return (Integer) indexes.get(Utilities.signature(m));
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    if (m.getDeclaringClass() == Object.class) {
      if (m.getName().equals("equals")) return Boolean.valueOf(equals(of(args[0])));
      if (m.getName().equals("hashCode")) return Integer.valueOf(hashCode());
      return toString();
    }
    try {
      return Utilities.invoke(getRemoteObjectReference(this), m, indexOf(m).intValue(),
                              args == null ? new Object[0] : args);
    } catch (IOException e) {
      // a method of a naming context or of JDBC reports a failed call as its own failure
      if (!declares(m, e.getClass()) && declares(m, NamingException.class)) {
        CommunicationException ce = new CommunicationException(e.toString());
        ce.setRootCause(e);
        throw ce;
      }
      if (!declares(m, e.getClass()) && declares(m, SQLException.class)) {
        throw new SQLException(e.toString(), "08006", e);
      }
      throw e;
    }
  }

  private static boolean declares(Method m, Class exception) {
    Class[] ex = m.getExceptionTypes();
    for (int i = 0; i < ex.length; i++) {
      if (ex[i].isAssignableFrom(exception)) return true;
    }
    return false;
  }
}
