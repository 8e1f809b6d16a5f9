package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

//---------------------------------------------------------------------
// Utility to ping a database.
//---------------------------------------------------------------------
public class dbping {

  private static String informixDatabase = null;
  private static String informixHost     = null;
  private static String informixPort     = null;

  private static String validTypes =
    "Valid DBTYPE values:\n  " +
    "ORACLE, ORACLE_JDBC20, INFORMIX4, [JCONNECT | SYBASE], MSSQLSERVER4";

  private static final String generalUsage = "Usage: " +
    "java utils.dbping DBTYPE USER PASS [SERVER | DB@SERVER:PORT]\n" +
    validTypes;

  private static final String type4Usage =
    "Usage: java utils.dbping DBTYPE USER PASS DBNAME@SERVERNAME:PORT\n";

  private static final String inf4Arg3 =
    "The last argument should be of the form: " +
    "DATABASENAME@SERVERNAME:PORTNUMBER";

  //---------------------------------------------------------------------
  // main
  //---------------------------------------------------------------------

  public static void main(String[] args) {
    String url = " - Error: URL undetermined - ";

    // Exactly 3 or 4 arguments are accepted. The fourth, when present, is the server; with 3 it
    // stays empty.
    if (args.length != 3 && args.length != 4) {
      System.out.println(generalUsage);
      System.exit(1);
    }

    String dbType = args[0];
    // ORACLE2 is accepted here although validTypes does not list it. It differs from ORACLE only
    // by the extra "useorlon" property.
    if (!(dbType.equalsIgnoreCase("ORACLE")      ||
          dbType.equalsIgnoreCase("ORACLE2")     ||
          dbType.equalsIgnoreCase("ORACLE_JDBC20") ||
          dbType.equalsIgnoreCase("INFORMIX4")   ||
          dbType.equalsIgnoreCase("JCONNECT")    ||
          dbType.equalsIgnoreCase("SYBASE")      ||
          dbType.equalsIgnoreCase("MSSQLSERVER4"))) {
      System.out.println(validTypes);
      System.exit(1);
    }

    String user     = args[1];
    String password = args[2];
    String server   = "";
    if (args.length == 4) {
      server = args[3];
    }

    //-----------------------------------------------------------------
    // Set up the properties to use in the connection.
    //-----------------------------------------------------------------

    Properties p = new Properties();
    p.put("user",     user);
    p.put("password", password);
    p.put("server",   server);

    String driver = "";

    //-----------------------------------------------------------------
    // Next, check the type of database and set up accordingly.
    //-----------------------------------------------------------------

    if (dbType.equalsIgnoreCase("ORACLE")) {
      driver = "weblogic.jdbc.oci.Driver";
      url    = "jdbc:weblogic:oracle";
    }
    else if (dbType.equalsIgnoreCase("ORACLE2")) {
      p.put("useorlon", "true");
      driver = "weblogic.jdbc.oci.Driver";
      url    = "jdbc:weblogic:oracle";
    }
    else if (dbType.equalsIgnoreCase("ORACLE_JDBC20")) {
      driver = "weblogic.jdbc20.oci.Driver";
      url    = "jdbc20:weblogic:oracle";
    }
    else if (dbType.equalsIgnoreCase("INFORMIX4")) {

      driver = "weblogic.jdbc.informix4.Driver";
      url    = "jdbc:weblogic:informix4";

      // INFORMIX4, JCONNECT/SYBASE and MSSQLSERVER4 need the fourth argument, so each of these
      // branches exits with status 1 without it.
      if (args.length != 4) {
	System.out.println(type4Usage);
	System.exit(1);
      }
      else if (!parseInformix(server)) {
	System.out.println(inf4Arg3);
	System.exit(1);
      }
      else {
        p.put("db",     informixDatabase);
        p.put("port",   informixPort);
        // Replaces the "server" property put earlier, which held the whole DB@SERVER:PORT
        // argument, with the host part alone.
        p.put("server", informixHost);
      }
    }
    else if (dbType.equalsIgnoreCase("JCONNECT") ||
             dbType.equalsIgnoreCase("SYBASE")) {

      driver = "com.sybase.jdbc.SybDriver";
      // The server is already part of this URL, so the ":" + server suffix is cleared for these
      // types further down.
      url    = "jdbc:sybase:Tds:" + server;

      if (args.length != 4) {
	System.out.println(type4Usage);
	System.exit(1);
      }
    }
    else if (dbType.equalsIgnoreCase("MSSQLSERVER4")) {

      driver = "weblogic.jdbc.mssqlserver4.Driver";
      url    = "jdbc:weblogic:mssqlserver4";

      if (args.length != 4) {
	System.out.println(type4Usage);
	System.exit(1);
      }
    }

    Connection conn = null;

    //-----------------------------------------------------------------
    // Check for debugging.
    //-----------------------------------------------------------------

    if (System.getProperty("debug") != null) {
      DriverManager.setLogStream(System.out);
    }

    // The suggested code is built before connecting but printed only after the connection
    // succeeds. Any failure prints the stack trace and exits with status 1 instead.
    String msg = "\n**** Success!!! ****\n\n" +
      "You can connect to the database in your app using:\n\n" +
      "  Class.forName(\"" + driver + "\").newInstance();\n" +
      "  java.sql.Connection conn = \n";

    // Other four-argument types show the server appended to the URL, e.g.
    // "jdbc:weblogic:mssqlserver4:host:1433".
    String s = (args.length == 3) ? "" : (":" + server);

    if (dbType.equalsIgnoreCase("JCONNECT") || dbType.equalsIgnoreCase("SYBASE")) {
      s = "";
    }

    String fullMsg = msg +
           "    DriverManager.getConnection(\"" + url + s +
           "\", \"" + user + "\", \"" + password + "\");\n" +
	   "\n**** or ****\n\n";

    fullMsg += "  java.util.Properties props = new java.util.Properties();\n";
    fullMsg += "  props.put(\"user\",     \"" + user + "\");\n";
    fullMsg += "  props.put(\"password\", \"" + password + "\");\n";
    fullMsg += "  props.put(\"server\",   \"" + server + "\");\n";
    fullMsg += "  Class.forName(\"" + driver + "\").newInstance();\n" +
	   "  java.sql.Connection conn =\n" +
	   "    DriverManager.getConnection(\"" + url + "\", props);";

    try {

      Class.forName(driver).newInstance();
      conn = DriverManager.getConnection(url, p);

      //---------------------------------------------------------------
      // Clean up.
      //---------------------------------------------------------------

      conn.close();
      conn = null;
    }
    catch(Exception e) {
      System.out.println("\nError encountered:\n");
      e.printStackTrace();
      System.exit(1);
    }

    //-----------------------------------------------------------------
    // Display the message about successful connection.
    //-----------------------------------------------------------------

    if (dbType.equalsIgnoreCase("INFORMIX4")) {

      System.out.println(msg);
      System.out.println("    DriverManager.getConnection(\"jdbc:weblogic:" +
                         "informix4:" +
                         informixDatabase + "@" + informixHost + ":" +
                         informixPort + "\", \"" + user + "\", \"" +
                         password + "\");");
      System.out.println("\n**** or ****\n");
      System.out.println("  java.util.Properties props = new java.util.Properties();");
      System.out.println("  props.put(\"user\",     \"" + user + "\");");
      System.out.println("  props.put(\"password\", \"" + password + "\");");
      System.out.println("  props.put(\"server\",   \"" + informixHost + "\");");
      System.out.println("  props.put(\"port\",     \"" + informixPort + "\");");
      System.out.println("  props.put(\"db\",       \"" + informixDatabase + "\");");
      System.out.println("  Class.forName(\"" + driver + "\").newInstance();\n" +
	                "  java.sql.Connection conn = \n" +
	                "    DriverManager.getConnection(\"" +
                         "jdbc:weblogic:informix4" + "\", props);");

    }
    else {
      System.out.println(fullMsg);
    }

    System.exit(0);
  }

  //---------------------------------------------------------------------
  // Parse values for Informix.
  //
  // The arg is expected to be of the form: DATABASENAME@SERVERNAME:PORT
  //---------------------------------------------------------------------

  private static boolean parseInformix(String s) {
    int pos = s.indexOf("@");

    if (pos != -1) {
      informixDatabase = s.substring(0, pos);
      informixHost     = s.substring(pos + 1);

      pos = informixHost.indexOf(":");
      if (pos != -1) {
	informixPort = informixHost.substring(pos + 1);
	informixHost = informixHost.substring(0, pos);
      }
      else {
	return false;
      }

      return true;
    }

    return false;
  }

}
