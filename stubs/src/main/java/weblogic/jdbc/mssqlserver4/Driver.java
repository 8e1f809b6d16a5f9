// Stand-in for the MS SQL Server driver (jdbc:weblogic:mssqlserver4[:HOST:PORT], or the "server"
// property as HOST:PORT): no SQL Server can be had here, so the connection is handed on to the
// PostgreSQL server at HOST:PORT, the user's default database.
package weblogic.jdbc.mssqlserver4;

import java.util.Properties;

public class Driver extends standin.HandOffDriver {

  static { register(new Driver()); }

  public Driver() {
    super("jdbc:weblogic:mssqlserver4");
  }

  protected String target(String rest, Properties info) {
    return (rest.length() > 0 ? rest : info.getProperty("server", "")) + "/";
  }
}
