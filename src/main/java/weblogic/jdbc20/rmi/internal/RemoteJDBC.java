package weblogic.jdbc20.rmi.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.server.Unreferenced;
import java.sql.CallableStatement;
import java.sql.Connection;

import javax.naming.NamingException;

import weblogic.jndi.WLInitialContextFactory;
import weblogic.rmi.internal.OIDManager;

/**
 * Makes a JDBC object of the server callable from other JVMs: a proxy over its JDBC interface
 * that is remote, so that it travels as a stub. What its methods return is made remote the same
 * way when it is of a java.sql interface; a prepared statement becomes a PreparedStatement of the
 * generated skeleton. Closing an object other than a connection takes back its stub; one whose
 * client has gone, unclosed, is closed (a connection goes back to its pool). The server binds its
 * pool driver, made remote, as weblogic.jdbc.pool.Driver; a client's connect to it reserves a
 * connection of a pool.
 */
public final class RemoteJDBC implements InvocationHandler {

  public static final String DRIVER_NAME = "weblogic.jdbc.pool.Driver";

  private final Object target;
  private final RemoteJDBC connection;
  Object self;

  RemoteJDBC(Object target, RemoteJDBC connection) {
    this.target = target;
    this.connection = connection != null || !(target instanceof Connection) ? connection : this;
  }

  public static void bindPoolDriver() throws NamingException {
    WLInitialContextFactory.serverRoot().rebind(DRIVER_NAME,
      new RemoteJDBC(new weblogic.jdbc.pool.Driver(), null).proxy(java.sql.Driver.class));
  }

  private Object proxy(Class type) {
    self = Proxy.newProxyInstance(RemoteJDBC.class.getClassLoader(), new Class[] {type, Remote.class, Unreferenced.class}, this);
    return self;
  }

  /** The object, made remote when it is of a java.sql interface. */
  Object remote(Object o, Class type) {
    if (o == null || o instanceof Remote || !type.isInterface() || !type.getName().startsWith("java.sql.")) return o;
    if (o instanceof java.sql.PreparedStatement && !(o instanceof CallableStatement) && connection != null) {
      return new PreparedStatement((java.sql.PreparedStatement) o, connection);
    }
    return new RemoteJDBC(o, connection).proxy(type);
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    if (m.getDeclaringClass() == Object.class) {
      if (m.getName().equals("equals")) return Boolean.valueOf(proxy == args[0]);
      if (m.getName().equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
      return "Remote " + target;
    }
    if (m.getDeclaringClass() == Unreferenced.class) {
      if (target instanceof AutoCloseable) ((AutoCloseable) target).close();
      return null;
    }
    Object result;
    try {
      result = m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    if (m.getName().equals("close") && m.getParameterTypes().length == 0 && connection != this) {
      OIDManager.getOIDManager().unexport(proxy);
    }
    return remote(result, m.getReturnType());
  }
}
