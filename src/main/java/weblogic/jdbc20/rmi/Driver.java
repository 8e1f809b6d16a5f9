package weblogic.jdbc20.rmi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;

import weblogic.jdbc20.rmi.internal.RemoteJDBC;
import weblogic.jndi.Environment;

/**
 * The client driver of remote JDBC: the URL jdbc:weblogic:rmi gives a connection of a pool of the
 * server at weblogic.server.url (t3://localhost:7001 when not set), named by connectionPoolID,
 * waiting up to weblogic.t3.waitSecondsForConnectionSecs seconds for one to be free. The
 * properties user and password name a user of the server's realm. The connection's calls run in
 * the server; closing it hands it back to the pool. It is the pool driver of a client.
 */
public class Driver extends weblogic.jdbc.pool.Driver {

  private static final String URL = "jdbc:weblogic:rmi";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties props) throws SQLException {
    if (!acceptsURL(url)) return null;
    Environment env = new Environment();
    env.setProviderUrl(props.getProperty("weblogic.server.url", "t3://localhost:7001"));
    if (props.getProperty("user") != null) {
      env.setSecurityPrincipal(props.getProperty("user"));
      env.setSecurityCredentials(props.getProperty("password"));
    }
    Properties pool = new Properties();
    pool.put("connectionPoolID", props.getProperty("connectionPoolID", ""));
    String wait = props.getProperty("weblogic.t3.waitSecondsForConnectionSecs");
    if (wait != null) pool.put("weblogic.t3.waitSecondsForConnectionSecs", wait);
    try {
      java.sql.Driver poolDriver = (java.sql.Driver) env.getInitialContext().lookup(RemoteJDBC.DRIVER_NAME);
      return poolDriver.connect("jdbc:weblogic:pool", pool);
    } catch (NamingException e) {
      throw new SQLException("No server at " + env.getProviderUrl() + ": " + e, "08001", e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL);
  }
}
