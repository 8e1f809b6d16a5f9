/*
 * Runs the two command-line tools in child JVMs on this JVM's class path and checks each run's
 * exit status and a piece of its output. run puts -cp, the class path and the main class first,
 * then the tool's own arguments, and JavaProcess.run waits for the child to end. assertRun then
 * compares the status and searches the collected output. The dbping cases connect to the local
 * database for several DBTYPE values, provoke refused connections, and pass arguments the tool
 * rejects.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weblogic.JavaProcess;

/**
 * utils.version and utils.dbping as their users run them; dbping's databases are served by the
 * local PostgreSQL (127.0.0.1:5432, database test, user postgres).
 */
public class ToolsTest {

  /**
   * The first three slots are fixed, so the tool's arguments are copied in from index 3. For
   * example, run("utils.dbping", "ORACLE", "postgres") builds five elements.
   */
  static JavaProcess run(String main, String... args) throws Exception {
    String[] cmd = new String[args.length + 3];
    cmd[0] = "-cp";
    cmd[1] = JavaProcess.CLASSPATH;
    cmd[2] = main;
    System.arraycopy(args, 0, cmd, 3, args.length);
    return JavaProcess.run(cmd);
  }

  /**
   * The whole output is the message of both assertions, so a failure shows what the tool printed.
   * JavaProcess.run has already waited, so waitFor here only returns the exit value. The text only
   * has to appear somewhere in the output.
   */
  static void assertRun(int status, String text, JavaProcess p) throws Exception {
    assertEquals(p.output(), status, p.waitFor());
    assertTrue(p.output(), p.output().contains(text));
  }

  @Test
  public void versionPrintsTheBuild() throws Exception {
    // The leading space and the trailing newline are part of the expected text. JavaProcess ends
    // every collected line with '\n', so this must be the end of a printed line.
    assertRun(0, " Build: 5.1.0 Service Pack 9 04/05/2001 14:59:53 #105983\n",
              run("utils.version"));
  }

  @Test
  public void dbpingConnectsForEachType() throws Exception {
    // Each DBTYPE is recognised by one line it prints: either the success banner or a line of
    // sample connection code built from the USER, PASS and last arguments.
    assertRun(0, "**** Success!!! ****", run("utils.dbping", "ORACLE", "postgres", "pw", "test"));
    assertRun(0, "props.put(\"server\",   \"test\");", run("utils.dbping", "ORACLE2", "postgres", "pw", "test"));
    assertRun(0, "Class.forName(\"weblogic.jdbc20.oci.Driver\")",
              run("utils.dbping", "ORACLE_JDBC20", "postgres", "pw"));
    assertRun(0, "DriverManager.getConnection(\"jdbc:weblogic:informix4:test@127.0.0.1:5432\"",
              run("utils.dbping", "INFORMIX4", "postgres", "pw", "test@127.0.0.1:5432"));
    assertRun(0, "DriverManager.getConnection(\"jdbc:sybase:Tds:127.0.0.1:5432\"",
              run("utils.dbping", "SYBASE", "postgres", "pw", "127.0.0.1:5432"));
    assertRun(0, "DriverManager.getConnection(\"jdbc:weblogic:mssqlserver4:127.0.0.1:5432\"",
              run("utils.dbping", "MSSQLSERVER4", "postgres", "pw", "127.0.0.1:5432"));
  }

  @Test
  public void dbpingReportsAConnectionRefused() throws Exception {
    // the local PostgreSQL trusts loopback connections, so the credential it refuses is a user
    // it does not know
    assertRun(1, "Error encountered:",
              run("utils.dbping", "JCONNECT", "nosuchuser", "pw", "127.0.0.1:5432"));
    // Here the server is known but the database before '@' is not, so the connection fails and
    // dbping exits with 1.
    assertRun(1, "Error encountered:",
              run("utils.dbping", "INFORMIX4", "postgres", "pw", "nosuchdb@127.0.0.1:5432"));
  }

  @Test
  public void dbpingRefusesBadArguments() throws Exception {
    // Two arguments are fewer than USER and PASS need, so dbping prints the general usage.
    assertRun(1, "Usage: java utils.dbping DBTYPE USER PASS [SERVER | DB@SERVER:PORT]",
              run("utils.dbping", "ORACLE", "postgres"));
    // An unknown DBTYPE is answered with the list of valid ones.
    assertRun(1, "Valid DBTYPE values:", run("utils.dbping", "DB2", "postgres", "pw"));
    // This type needs a last argument, so leaving it out prints that type's own usage.
    assertRun(1, "Usage: java utils.dbping DBTYPE USER PASS DBNAME@SERVERNAME:PORT",
              run("utils.dbping", "MSSQLSERVER4", "postgres", "pw"));
    // The last argument lacks ":PORT", so it fails the form check.
    assertRun(1, "The last argument should be of the form: DATABASENAME@SERVERNAME:PORTNUMBER",
              run("utils.dbping", "INFORMIX4", "postgres", "pw", "test@127.0.0.1"));
  }
}
