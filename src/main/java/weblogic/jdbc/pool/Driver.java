/*
 * Gives server code a pooled connection behind a dynamic Connection proxy. connect reserves a
 * ConnectionEnv through ConnectionPoolManager, checks that it is enabled and wraps it in a
 * PooledConnection. PooledConnection forwards calls to the raw JDBC connection. It routes the
 * cacheable prepareStatement and prepareCall forms through the env's statement cache and hands out
 * each statement as a PooledStatement proxy. Closing the connection proxy destroys the env once
 * and makes every later call fail, while closing a statement proxy only drops that statement from
 * the env.
 */
package weblogic.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import weblogic.jdbc.common.internal.ConnectionEnv;
import weblogic.jdbc.common.internal.ConnectionPoolManager;
import weblogic.jdbc.common.internal.StatementHolder;

/**
 * The pool driver, for server code: the URL jdbc:weblogic:pool with the property connectionPoolID
 * reserves a connection of that pool of the server, waiting up to
 * weblogic.t3.waitSecondsForConnectionSecs seconds for one to be free. Closing the connection hands
 * it back to the pool. Its prepared and callable statements come from the connection's statement
 * cache; closing one frees its slot.
 */
public class Driver implements java.sql.Driver {

  private static final String URL = "jdbc:weblogic:pool";

  static {
    try {
      // Loading the class registers one instance with DriverManager; a failure makes class
      // initialization fail instead of leaving the driver silently unregistered.
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties props) throws SQLException {
    if (!acceptsURL(url)) return null;
    // A missing wait property means 0 seconds; a non-numeric one throws NumberFormatException.
    String wait = props.getProperty("weblogic.t3.waitSecondsForConnectionSecs");
    ConnectionEnv env = ConnectionPoolManager.reserve(props.getProperty("connectionPoolID"),
                                                      wait == null ? 0 : Integer.parseInt(wait.trim()));
    try {
      env.checkIfEnabled();
    } catch (SQLException e) {
      // The connection of a disabled pool is handed straight back before the error propagates, so
      // the reservation is not held.
      env.destroy();
      throw e;
    }
    return (Connection) proxy(Connection.class, new PooledConnection(env));
  }

  public boolean acceptsURL(String url) {
    // The test is a prefix check, so jdbc:weblogic:pool followed by any suffix is accepted.
    return url != null && url.startsWith(URL);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  private static Object proxy(Class type, InvocationHandler h) {
    return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] {type}, h);
  }

  private static Object call(Object target, Method m, Object[] args) throws Throwable {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Unwraps reflection's wrapper so callers see the driver's own exception.
      throw e.getTargetException();
    }
  }

  /** A reserved connection until it is closed. */
  private static class PooledConnection implements InvocationHandler {
    private ConnectionEnv env;

    PooledConnection(ConnectionEnv env) {
      this.env = env;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      if (m.getDeclaringClass() == Object.class) {
        // equals compares proxy identity, while hashCode and toString run on this handler rather
        // than on the JDBC connection.
        return name.equals("equals") ? Boolean.valueOf(proxy == args[0]) : m.invoke(this, args);
      }
      if (name.equals("close")) {
        // env is cleared after the first close, so a second close does nothing and isClosed then
        // reports true.
        if (env != null) env.destroy();
        env = null;
        return null;
      }
      if (name.equals("isClosed")) return Boolean.valueOf(env == null);
      if (env == null) throw new SQLException("Connection is closed");
      env.checkIfEnabled();
      boolean prepare = name.equals("prepareStatement");
      if ((prepare || name.equals("prepareCall")) && (args.length == 1 || args.length == 3)) {
        String sql = (String) args[0];
        StatementHolder sh;
        if (args.length == 1) {
          sh = prepare ? env.getStatementHolderForCachedPrepared(sql) : env.getStatementHolderForCachedCallable(sql);
        } else {
          int type = ((Integer) args[1]).intValue(), concurrency = ((Integer) args[2]).intValue();
          sh = prepare ? env.getStatementHolderForCachedPrepared(sql, type, concurrency)
                       : env.getStatementHolderForCachedCallable(sql, type, concurrency);
        }
        if (sh == null) { // the cache is full
          sh = new StatementHolder();
          // An uncached statement is created on the raw connection with the caller's exact method
          // and arguments.
          sh.jstmt = (PreparedStatement) call(env.conn.jconn, m, args);
        }
        // addStatement registers the holder and returns the key that PooledStatement later passes
        // to dropStatement.
        return proxy(m.getReturnType(), new PooledStatement(env, env.addStatement(sh), sh));
      }
      return call(env.conn.jconn, m, args);
    }
  }

  /** A statement registered with its connection: closing it drops it there. */
  private static class PooledStatement implements InvocationHandler {
    private final ConnectionEnv env;
    private final String name;
    private final StatementHolder sh;

    PooledStatement(ConnectionEnv env, String name, StatementHolder sh) {
      this.env = env;
      this.name = name;
      this.sh = sh;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      if (m.getName().equals("close")) {
        env.dropStatement(name);
        return null;
      }
      // Every other call goes to the underlying statement, and any ResultSet it returns is handed
      // to the env.
      Object result = call(sh.jstmt, m, args);
      if (result instanceof ResultSet) env.processResultSet((ResultSet) result);
      return result;
    }
  }
}
