/*
 * Starts one server for all tests with a start-up servlet binding "test.calc", a user joe, and a
 * JDBC pool "remotePool" holding at most 2 connections to a local PostgreSQL. client runs T3Client
 * in its own JVM and strips its log lines. The tests cover naming with good and wrong passwords,
 * remote calls, remote JDBC, tunnelling over HTTP, refused raw login lines, and a client closing
 * its socket after a refusal.
 */
package weblogic.rjvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.JavaProcess;
import weblogic.t3.srvr.HttpServerProcess;

/**
 * The t3 jobs: a client program on its own JVM against the server started as the README starts
 * it, with a remote object bound by a start-up servlet.
 */
public class T3JobsTest {

  static HttpServerProcess server;

  @BeforeClass
  public static void start() throws Exception {
    // maxCapacity=2 is the limit the unclosed connections in the tunnelling test run against.
    server = new HttpServerProcess(
      "weblogic.httpd.register.startup=weblogic.rjvm.RemoteTestObjects$Startup\n"
      + "weblogic.httpd.loadSequence.startup=1\n"
      + "weblogic.password.joe=joepw\n"
      + "weblogic.jdbc.connectionPool.remotePool=url=jdbc:postgresql://127.0.0.1:5432/test,"
      + "driver=org.postgresql.Driver,initialCapacity=1,maxCapacity=2,capacityIncrement=1,props=user=postgres\n");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** Runs the client with the arguments, the JVM's -D options first; returns what it printed. */
  static String client(String... args) throws Exception {
    // Leading "-D" arguments go before -cp so they become JVM options, and the rest follow the
    // class name. For example, ("-Da=b", "rmi", "h:1") gives -Da=b -cp CLASSPATH
    // weblogic.rjvm.T3Client rmi h:1.
    java.util.List<String> cmd = new java.util.ArrayList<String>();
    int i = 0;
    while (args[i].startsWith("-D")) cmd.add(args[i++]);
    cmd.addAll(java.util.Arrays.asList("-cp", JavaProcess.CLASSPATH, "weblogic.rjvm.T3Client"));
    cmd.addAll(java.util.Arrays.asList(args).subList(i, args.length));
    JavaProcess p = JavaProcess.run(cmd.toArray(new String[0]));
    // A non-zero exit fails the test with the client's whole output as the message.
    assertEquals(p.output(), 0, p.waitFor());
    return p.output().replaceAll("(?m)^.*:<[IW]> <.*\n", ""); // the client's log
  }

  /**
   * Expected by both the t3 and the HTTP naming runs.
   */
  static final String NAMING = "lookup: 7 x\nlist: thing: java.util.Date other: java.lang.String\nsub: 7\n"
    + "unbound: javax.naming.NameNotFoundException\n";

  @Test
  public void namingTreeOverT3() throws Exception {
    assertEquals(NAMING, client("naming", "t3://127.0.0.1:" + server.port, "joe", "joepw"));
    // A wrong password makes the client print the context failure and still exit with 0.
    assertEquals("context: javax.naming.AuthenticationException\n",
                 client("naming", "t3://127.0.0.1:" + server.port, "joe", "wrong"));
  }

  @Test
  public void remoteObjectOverT3() throws Exception {
    // whoAmI reports joe because the client logged in as joe.
    assertEquals("add: 5\ndescribe: s 4 0.5 true [o]\nthrown: boom\ncounter: 1 2\nuser: joe\n",
                 client("rmi", "t3://127.0.0.1:" + server.port, "joe", "joepw"));
  }

  @Test
  public void remoteJdbcOnAServerPool() throws Exception {
    assertEquals("inserted: 1\nbatch: [1, 1]\nrow: 1 one 1000\nrow: 2 null null\nrow: 3 three 3000\n"
                 + "columns: 3 name timestamp\nbad sql: org.postgresql.util.PSQLException 42601\n",
                 client("jdbc", "t3://127.0.0.1:" + server.port));
  }

  @Test
  public void tunnelledThroughHttp() throws Exception {
    // Over HTTP, the client first prints a line saying it connected.
    assertEquals("Connected successfully using http to /127.0.0.1:" + server.port + "\n" + NAMING,
                 client("naming", "http://127.0.0.1:" + server.port));
    // The address has no scheme, so the -D option selects HTTP. No credentials are given, so
    // whoAmI gives "guest".
    String out = client("-Dweblogic.system.defaultProtocol=http", "rmi", "127.0.0.1:" + server.port);
    assertTrue(out, out.startsWith("Connected successfully using http") && out.contains("counter: 1 2\nuser: guest\n"));
    // Three connections are left open against a pool of at most 2. The loop passes only if every
    // client still exits with 0.
    for (int i = 0; i < 3; i++) client("jdbcLeft", "http://127.0.0.1:" + server.port); // unclosed; the pool holds 2
  }

  @Test
  public void oldOrForeignLoginLinesAreRefused() throws Exception {
    // Raw login lines: "t3u" is answered with code 6 and a version message, and a line too short
    // is answered with code 1. A line with version 5.1.0 followed by a 2-byte frame is answered "0
    // ". A plain HTTP request still gets a 302.
    assertEquals("6 Incompatible versions - client version precedes 5.1.0\n", server.raw("t3u dummy\n"));
    assertTrue(server.raw("t3 a b\n").startsWith("1 Malformed first line"));
    assertEquals("0 \n", server.raw("t3 dummy WLREQS 5.1.0 dummy \n" + "\0\0\0\2"));
    assertTrue(server.get("/").startsWith("302"));
  }

  @Test
  public void aRefusedLoginClosesTheClientsSocket() throws Exception {
    // Port 0 picks a free port on loopback. The client connects from another thread and ignores
    // its refusal.
    try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try {
          new weblogic.socket.JVMSocketT3().connect(ss.getInetAddress(), ss.getLocalPort());
        } catch (Exception refused) {
        }
      }).start();
      java.net.Socket s = ss.accept();
      // The fake server sends a refusal with code 6. The timeout makes a client that never closes
      // fail the test instead of hanging it.
      s.getOutputStream().write("6 Incompatible versions\n".getBytes());
      s.setSoTimeout(10000);
      java.io.InputStream in = s.getInputStream();
      while (in.read() != '\n') ; // the login line
      // Once the client's login line has been read, -1 shows the client closed its socket.
      assertEquals(-1, in.read());
    }
  }
}
