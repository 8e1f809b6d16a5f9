package weblogic.jdbc.common.internal;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import weblogic.common.ResourceException;
import weblogic.common.internal.LogOutputStream;
import weblogic.common.internal.ResourceAllocator;
import weblogic.html.TableElement;
import weblogic.t3.services.Config;

/**
 * The server's connection pools by name. A pool is defined by the setting
 * <pre>
 * weblogic.jdbc.connectionPool.NAME=url=URL,driver=CLASS,initialCapacity=N,maxCapacity=M,
 *   capacityIncrement=K,testTable=TABLE,props=user=U;password=P
 * </pre>
 * Server code reserves a connection with reserve(); its destroy() hands it back. The other calls
 * act on every connection of a pool.
 */
public final class ConnectionPoolManager {

  private static final String PREFIX = "weblogic.jdbc.connectionPool.";
  private static final LogOutputStream log = new LogOutputStream("JDBC");
  private static final Hashtable pools = new Hashtable(); // name to ConnectionEnvFactory

  private ConnectionPoolManager() {}

  /** Makes the pools the settings define; a pool that fails is logged and left out. */
  public static void createPools(Config config) {
    for (Enumeration e = config.names(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      if (!name.startsWith(PREFIX)) continue;
      String pool = name.substring(PREFIX.length());
      try {
        createPool(pool, config.getValue(name));
        log.info("Connection pool " + pool + " is up with " + getPool(pool).resources().size() + " connections");
      } catch (Exception ex) {
        log.error("Connection pool " + pool + " failed to start: " + ex);
      }
    }
  }

  public static void createPool(String name, String definition) throws ResourceException {
    Properties keys = split(definition, ",");
    ConnectionEnvFactory f = new ConnectionEnvFactory(name, keys.getProperty("driver"),
      keys.getProperty("url"), split(keys.getProperty("props", ""), ";"), keys.getProperty("testTable"));
    int initial = Integer.parseInt(keys.getProperty("initialCapacity", "1"));
    f.pool = new ResourceAllocator(f, initial,
      Integer.parseInt(keys.getProperty("maxCapacity", String.valueOf(initial))),
      Integer.parseInt(keys.getProperty("capacityIncrement", "1")));
    pools.put(name, f);
  }

  private static Properties split(String s, String separator) {
    Properties p = new Properties();
    for (StringTokenizer st = new StringTokenizer(s, separator); st.hasMoreTokens(); ) {
      String kv = st.nextToken();
      int i = kv.indexOf('=');
      if (i > 0) p.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
    }
    return p;
  }

  private static ConnectionEnvFactory factory(String name) throws SQLException {
    ConnectionEnvFactory f = name == null ? null : (ConnectionEnvFactory) pools.get(name);
    if (f == null) throw new SQLException("No connection pool named " + name);
    return f;
  }

  /** The pool of that name, or null. */
  public static ResourceAllocator getPool(String name) {
    ConnectionEnvFactory f = name == null ? null : (ConnectionEnvFactory) pools.get(name);
    return f == null ? null : f.pool;
  }

  /** A connection of the pool, waiting up to waitSecs seconds for one to be free. */
  public static ConnectionEnv reserve(String name, int waitSecs) throws SQLException {
    ConnectionEnv env;
    try {
      env = (ConnectionEnv) factory(name).pool.reserve(waitSecs);
    } catch (ResourceException e) {
      throw new SQLException("Connection pool " + name + " cannot grow: " + e.getMessage());
    }
    if (env == null) {
      throw new SQLException("Connection pool " + name + " has no free connection after " + waitSecs + " seconds");
    }
    return env;
  }

  private static Enumeration connections(String name) throws SQLException {
    return factory(name).pool.resources().elements();
  }

  public static void disable(String name) throws SQLException {
    for (Enumeration e = connections(name); e.hasMoreElements(); ) ((ConnectionEnv) e.nextElement()).disable();
  }

  public static void enable(String name) throws SQLException {
    for (Enumeration e = connections(name); e.hasMoreElements(); ) ((ConnectionEnv) e.nextElement()).enable();
  }

  /** Replaces every connection of the pool with a new one. */
  public static void refresh(String name) throws SQLException, ResourceException {
    for (Enumeration e = connections(name); e.hasMoreElements(); ) ((ConnectionEnv) e.nextElement()).refresh();
  }

  /** Runs the pool's probe on every connection; throws what the first failure threw. */
  public static void test(String name) throws Exception {
    String table = factory(name).testTable;
    if (table == null) throw new SQLException("Connection pool " + name + " has no testTable");
    for (Enumeration e = connections(name); e.hasMoreElements(); ) {
      ((ConnectionEnv) e.nextElement()).test("select count(*) from " + table);
    }
  }

  /** A table of the pool's connections, each with its own table. */
  public static String toHtml(String name) throws SQLException {
    TableElement table = new TableElement();
    int i = 0;
    for (Enumeration e = connections(name); e.hasMoreElements(); ) {
      ConnectionEnv env = (ConnectionEnv) e.nextElement();
      env.addHtmlRow(table, "Connection " + i++, (TableElement) env.toHtml(null));
    }
    return table.toString();
  }

  /** Closes every pool's connections. */
  public static void shutdown() {
    for (Enumeration e = pools.keys(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      getPool(name).shutdown();
      log.info("Connection pool " + name + " is closed");
    }
    pools.clear();
  }
}
