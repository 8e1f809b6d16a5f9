// Stand-in for the Oracle OCI driver (jdbc:weblogic:oracle[:SERVICE], or the "server" property):
// Oracle and its client libraries cannot be had here, so the Oracle service name is taken as the
// name of a database on the local PostgreSQL server, and the connection is handed on to it.
package weblogic.jdbc.oci;

import java.util.Properties;

public class Driver extends standin.HandOffDriver {

  static { register(new Driver()); }

  public Driver() {
    this("jdbc:weblogic:oracle");
  }

  protected Driver(String prefix) {
    super(prefix);
  }

  protected String target(String rest, Properties info) {
    String service = rest.length() > 0 ? rest : info.getProperty("server", "");
    return "localhost:5432/" + service;
  }
}
