// Stand-in for the JDBC 2.0 Oracle OCI driver (jdbc20:weblogic:oracle[:SERVICE]); like the
// jdbc:weblogic:oracle stand-in it hands the connection on to the local PostgreSQL server.
package weblogic.jdbc20.oci;

public class Driver extends weblogic.jdbc.oci.Driver {

  static { register(new Driver()); }

  public Driver() {
    super("jdbc20:weblogic:oracle");
  }
}
