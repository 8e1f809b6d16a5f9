// Stand-in for the Informix driver (jdbc:weblogic:informix4[:DB@HOST:PORT], or the "db", "server"
// and "port" properties): no Informix server can be had here, so the connection is handed on to
// the PostgreSQL server at HOST:PORT, database DB.
package weblogic.jdbc.informix4;

import java.sql.SQLException;
import java.util.Properties;

public class Driver extends standin.HandOffDriver {

  static { register(new Driver()); }

  public Driver() {
    super("jdbc:weblogic:informix4");
  }

  protected String target(String rest, Properties info) throws SQLException {
    if (rest.length() > 0) {
      int at = rest.indexOf('@');
      if (at < 0) throw new SQLException("Expected DATABASE@HOST:PORT, got " + rest);
      return rest.substring(at + 1) + "/" + rest.substring(0, at);
    }
    return info.getProperty("server") + ":" + info.getProperty("port") + "/" + info.getProperty("db");
  }
}
