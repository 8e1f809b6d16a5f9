/*
 * Opens the physical connections of one named pool and wraps each in a ConnectionEnv. The
 * ResourceAllocator held in pool calls makeResource to add a connection and refreshResource to
 * swap one for a new one. Each connection is opened by a fresh instance of the configured driver
 * class, using the pool's URL and properties.
 */
package weblogic.jdbc.common.internal;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import weblogic.common.ResourceException;
import weblogic.common.T3ResourceFactory;
import weblogic.common.internal.Manufacturable;
import weblogic.common.internal.ResourceAllocator;

/**
 * Makes the connections of one pool, each a ConnectionEnv over a new connection of the pool's
 * driver, URL and properties.
 */
class ConnectionEnvFactory implements T3ResourceFactory {

  final String name;
  final String testTable;
  private final String driver;
  private final String url;
  private final Properties props;
  /**
   * Set by ConnectionPoolManager.createPool after construction, because the allocator itself is
   * built with this factory.
   */
  ResourceAllocator pool;

  ConnectionEnvFactory(String name, String driver, String url, Properties props, String testTable) {
    this.name = name;
    this.driver = driver;
    this.url = url;
    this.props = props;
    this.testTable = testTable;
  }

  public Manufacturable makeResource() throws ResourceException {
    ConnectionEnv env = new ConnectionEnv();
    env.setConnection(connect());
    env.setPoolName(name);
    env.t3rf = this;
    return env;
  }

  /** Replaces the connection with a new one. */
  public void refreshResource(Manufacturable r) throws ResourceException {
    ConnectionEnv env = (ConnectionEnv) r;
    try {
      // A failure to close is ignored so that the replacement connection is still opened.
      env.conn.jconn.close();
    } catch (SQLException ignore) {
    }
    env.setConnection(connect());
  }

  private Connection connect() throws ResourceException {
    Connection c;
    try {
      // The driver is instantiated by reflection for each connection, so DriverManager's registry
      // is not consulted.
      c = ((Driver) Class.forName(driver).getDeclaredConstructor().newInstance()).connect(url, props);
    } catch (Exception e) {
      throw new ResourceException("Cannot connect to " + url + ": " + e);
    }
    // A java.sql.Driver returns null, rather than throwing, when the URL is not one it handles.
    if (c == null) throw new ResourceException(driver + " does not take the URL " + url);
    return c;
  }
}
