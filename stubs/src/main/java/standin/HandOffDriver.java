// Stand-in base for the database drivers that utils.dbping names (Oracle OCI, Informix, MS SQL
// Server, Sybase jConnect). Their database servers cannot be had here, so each driver accepts its
// own URL form and properties and hands the connection on to a PostgreSQL server through
// org.postgresql's driver.
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class HandOffDriver implements Driver {

  private final String prefix;

  protected HandOffDriver(String prefix) {
    this.prefix = prefix;
  }

  /** Each driver class registers one instance of itself when it is loaded. */
  protected static void register(Driver driver) {
    try {
      DriverManager.registerDriver(driver);
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Returns "host:port/database" of the PostgreSQL server that stands in for the database named by
   * what follows the URL prefix (without its leading ':') and by the properties.
   */
  protected abstract String target(String rest, Properties info) throws SQLException;

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(prefix);
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    String rest = url.substring(prefix.length());
    if (rest.startsWith(":")) rest = rest.substring(1);
    Properties p = new Properties();
    if (info.getProperty("user") != null) p.setProperty("user", info.getProperty("user"));
    if (info.getProperty("password") != null) p.setProperty("password", info.getProperty("password"));
    return new org.postgresql.Driver().connect("jdbc:postgresql://" + target(rest, info), p);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
