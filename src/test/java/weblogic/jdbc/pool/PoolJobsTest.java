/*
 * Runs the pool and JDBC-session features in an HttpServerProcess started from a newline-separated
 * settings text. That text registers the Jobs servlet at /pool, a working pool t9pool, a pool
 * t9bad whose user does not exist, and sessions stored through the pool. Jobs chooses its action
 * by query parameter, and the tests compare its "status body" replies, the server log and the rows
 * of wl_servlet_sessions, which they read directly over JDBC. The static server is shared by all
 * tests; one test stops it and replaces it with a fresh process. Another test starts a second
 * server on the same database to show that sessions are shared.
 */
package weblogic.jdbc.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.jdbc.common.internal.ConnectionPoolManager;
import weblogic.t3.srvr.HttpServerProcess;

/**
 * The pool and jdbc session jobs against servers started with a pool of the local PostgreSQL.
 */
public class PoolJobsTest {

  /**
   * Connection prefix shared by both pool definitions; each definition appends its own capacities
   * and props.
   */
  static final String DB = "url=jdbc:postgresql://127.0.0.1:5432/test,driver=org.postgresql.Driver,";
  /**
   * Settings without persistentStorePool: jdbcStoreWithoutPoolIsReportedAtStart starts a server
   * from them alone. Inside the comma list, the props separate user and password with ';'. An
   * invalidation interval of 1 second keeps the session sweeps frequent enough for the tests to
   * wait on them.
   */
  static final String SETTINGS = "weblogic.httpd.register.pool=weblogic.jdbc.pool.PoolJobsTest$Jobs\n"
    + "weblogic.jdbc.connectionPool.t9pool=" + DB + "initialCapacity=2,maxCapacity=3,capacityIncrement=1,"
    + "testTable=wl_servlet_sessions,props=user=postgres;password=x\n"
    + "weblogic.httpd.session.persistentStoreType=jdbc\n"
    + "weblogic.httpd.session.invalidationIntervalSecs=1\n";
  /**
   * Made absolute because the path is written into the server's servlet class path setting.
   */
  static final File SERVLETS = new File("target/pool-servlets").getAbsoluteFile();
  /**
   * Adds the pool-backed store, a 30-day session timeout (2592000 = 30 × 86400 seconds), the
   * compiled servlet directory with Kept registered at /kept, and the failing pool t9bad.
   */
  static final String POOLED = SETTINGS + "weblogic.httpd.session.persistentStorePool=t9pool\n"
    + "weblogic.httpd.session.timeoutSecs=2592000\n"
    + "weblogic.httpd.servlet.classpath=" + SERVLETS + "\nweblogic.httpd.register.kept=Kept\n"
    + "weblogic.jdbc.connectionPool.t9bad=" + DB + "initialCapacity=1,props=user=t9nosuchuser\n";
  /**
   * Shared by all tests; jdbcSessionsOutliveRestartsAndAreShared stops it and assigns a new
   * process.
   */
  static HttpServerProcess server;

  @BeforeClass
  public static void start() throws Exception {
    // Runs the schema script from the working directory and empties the session table, connecting
    // directly rather than through any pool.
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
      c.createStatement().execute(new String(Files.readAllBytes(Paths.get("wl_servlet_sessions.sql"))));
      // sessions of 30 days outlive the run: start each run with none, so the sweeps stay short
      c.createStatement().execute("delete from wl_servlet_sessions");
    }
    // a servlet of the servlet class path that keeps an object of its own class in its session
    SERVLETS.mkdirs();
    // Kept's Box is a nested Serializable class that exists only in the compiled servlet
    // directory, so the session store has to load it through the servlet class path.
    File src = new File(SERVLETS, "Kept.java");
    Files.write(src.toPath(), ("public class Kept extends javax.servlet.http.HttpServlet {\n"
      + "  static class Box implements java.io.Serializable { int n; }\n"
      + "  protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)\n"
      + "    throws java.io.IOException {\n    javax.servlet.http.HttpSession s = q.getSession(true);\n"
      + "    Box b = (Box) s.getAttribute(\"box\");\n    if (b == null) b = new Box();\n    b.n++;\n"
      + "    s.setAttribute(\"box\", b);\n    r.getWriter().print(b.n);\n  }\n}\n").getBytes());
    // The jar or directory holding the servlet API becomes the compile class path for Kept.
    String servletApi = HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    // A compiler result of 0 means success; the null arguments use the default streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", servletApi, src.getPath()));
    // Starts the server only after Kept.class exists, since the settings point at its directory.
    server = new HttpServerProcess(POOLED);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** An EJB object that is its own handle, as one of a bean of another server is. */
  public static class Bean implements EJBObject, Handle {
    public EJBHome getEJBHome() { return null; }
    public Object getPrimaryKey() { return null; }
    public void remove() {}
    public Handle getHandle() { return this; }
    public EJBObject getEJBObject() { return this; }
    public boolean isIdentical(EJBObject o) { return o == this; }
    public String toString() { return "bean"; }
  }

  /**
   * Server code of the jobs: ?sql=, ?hold=N, ?cache, ?admin on the pool ?pool=; ?count (&again:
   * and the count of a second getSession), ?ejb (a bean replaced by a string), else invalidate.
   */
  public static class Jobs extends HttpServlet {
    /**
     * Gets a connection from the named pool through the pool driver; the 2-second wait is what
     * produces the "after 2 seconds" failure checked in poolIsUpAndServesServerCode.
     */
    static Connection connect(String pool) throws SQLException {
      Properties p = new Properties();
      p.put("connectionPoolID", pool);
      p.put("weblogic.t3.waitSecondsForConnectionSecs", "2");
      return DriverManager.getConnection("jdbc:weblogic:pool", p);
    }

    /**
     * Turns a result or a failure into text, so a call that throws can be printed inline next to
     * one that succeeds.
     */
    static String attempt(Callable<Object> c) {
      try {
        return String.valueOf(c.call());
      } catch (Exception e) {
        return e.getMessage();
      }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
      PrintWriter out = res.getWriter();
      String pool = req.getParameter("pool");
      // Every connection this request takes goes into held, and all of them are closed at the end
      // of the try block.
      List<Connection> held = new ArrayList<Connection>();
      try {
        // Loads the pool driver class before any connect call.
        Class.forName("weblogic.jdbc.pool.Driver");
        if (req.getParameter("sql") != null) {
          held.add(connect(pool));
          ResultSet rs = held.get(0).createStatement().executeQuery(req.getParameter("sql"));
          rs.next();
          out.println("result=" + rs.getString(1));
        } else if (req.getParameter("hold") != null) {
          long t = System.currentTimeMillis();
          // Each add returns true, so the chain stops only when a connect throws. With maxCapacity
          // 3, three connects succeed, the fourth waits 2 seconds and fails, and last holds its
          // message.
          String last = attempt(() -> held.add(connect(pool)) && held.add(connect(pool)) && held.add(connect(pool)) && held.add(connect(pool)));
          out.println("got " + held.size() + ", then after " + (System.currentTimeMillis() - t) / 1000 + " s: " + last);
        } else if (req.getParameter("cache") != null) {
          Connection c = connect(pool);
          held.add(c);
          PreparedStatement a = c.prepareStatement("select 1");
          // unwrap gives the driver's statement, so comparing identities shows whether the cache
          // handed the same statement back after close().
          Object first = a.unwrap(PreparedStatement.class);
          a.close();
          out.println("again: " + (first == c.prepareStatement("select 1").unwrap(PreparedStatement.class)));
          PreparedStatement s = c.prepareStatement("select 1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
          out.println("scrollable: " + (first == s.unwrap(PreparedStatement.class)) + " " + s.getResultSetType());
        } else if (req.getParameter("admin") != null) {
          Connection c = connect(pool);
          held.add(c);
          // While the pool is disabled, both the already-held connection and a new connect are
          // expected to fail with the disabled message.
          ConnectionPoolManager.disable(pool);
          out.println("held: " + attempt(c::createStatement) + "\nnew: " + attempt(() -> connect(pool)));
          ConnectionPoolManager.enable(pool);
          out.println("enabled: " + c.createStatement().execute("select 1"));
          ConnectionPoolManager.refresh(pool);
          ConnectionPoolManager.test(pool);
          out.println(ConnectionPoolManager.toHtml(pool));
        } else if (req.getParameter("count") != null) {
          HttpSession s = req.getSession(true);
          Integer n = (Integer) s.getAttribute("count");
          // Counts requests per session; the value is boxed to Integer, so it travels through the
          // JDBC session store.
          s.setAttribute("count", n = n == null ? 1 : n + 1);
          out.print(n);
          // A second getSession in the same request must give the same session and therefore the
          // same count.
          if (req.getParameter("again") != null) out.print(" " + req.getSession(true).getAttribute("count"));
        } else if (req.getParameter("ejb") != null) {
          HttpSession s = req.getSession(true);
          s.setAttribute("x", new Bean());
          // Replaces a stored Bean with a plain string; the reply shows the value and that only
          // the name x remains.
          s.setAttribute("x", "plain");
          out.print(s.getAttribute("x") + " " + Collections.list(s.getAttributeNames()));
        } else {
          // With no parameter the session is invalidated; the restart test uses this to end a
          // session and then checks that its row is gone.
          req.getSession(true).invalidate();
        }
        for (Connection c : held) c.close();
      } catch (Exception e) {
        out.println("error: " + e);
      }
    }
  }

  @Test
  public void poolIsUpAndServesServerCode() throws Exception {
    String log = server.process.output();
    // The log must report t9pool up with its initial capacity of 2, and report t9bad's failure
    // naming its missing user.
    assertTrue(log, log.contains("Connection pool t9pool is up with 2 connections"));
    assertTrue(log, log.contains("Connection pool t9bad failed to start") && log.contains("t9nosuchuser"));
    assertEquals("200 result=postgres\n", server.get("/pool?pool=t9pool&sql=select+current_user"));
    // hold asks for four connections from a pool of at most three, so three are got and the fourth
    // times out after 2 seconds.
    assertEquals("200 got 3, then after 2 s: Connection pool t9pool has no free connection after 2 seconds\n",
                 server.get("/pool?pool=t9pool&hold=4"));
    assertEquals("200 error: java.sql.SQLException: No connection pool named t9none\n",
                 server.get("/pool?pool=t9none&sql=select+1"));
  }

  @Test
  public void sameSqlReusesTheCachedStatementOfItsType() throws Exception {
    // 1004 is the value of ResultSet.TYPE_SCROLL_INSENSITIVE, so the scrollable request gets its
    // own statement with that type.
    assertEquals("200 again: true\nscrollable: false 1004\n", server.get("/pool?pool=t9pool&cache"));
  }

  @Test
  public void poolConnectionsAreAdministered() throws Exception {
    String page = server.get("/pool?pool=t9pool&admin");
    String disabled = "Connection has been administratively disabled. Try later.\n";
    // The "<table>" after "enabled: true" is the start of the toHtml output.
    assertTrue(page, page.startsWith("200 held: " + disabled + "new: " + disabled + "enabled: true\n<table>"));
    assertTrue(page, page.contains("<td valign=\"top\">Connection 1</td><td valign=\"top\"><table><tr><font face=\"Helvetica\">Statements</font>"));
    assertTrue(page, page.contains("PostgreSQL JDBC Driver"));
  }

  /**
   * With no cookie, appends the Set-Cookie header to the count, as "1 JSESSIONID=...;...", so the
   * caller can cut out the cookie and session id.
   */
  static String count(HttpServerProcess s, String cookie) throws Exception {
    HttpURLConnection c = s.open("/pool?count");
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    String n = new String(c.getInputStream().readAllBytes());
    return cookie != null ? n : n + " " + c.getHeaderField("Set-Cookie");
  }

  /**
   * Does two jobs: an argument beginning with "update" is run as an update and its row count
   * returned; anything else is taken as a session id and its rows counted.
   */
  static int rows(String id) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
      if (id.startsWith("update")) return c.createStatement().executeUpdate(id);
      ResultSet rs = c.createStatement().executeQuery("select count(*) from wl_servlet_sessions where wl_id = '" + id + "'");
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  public void jdbcSessionsOutliveRestartsAndAreShared() throws Exception {
    String first = count(server, null);
    // substring(2, ';') drops the "1 " before the cookie; 11 is the length of "JSESSIONID=", and
    // the id runs up to the '|'.
    String cookie = first.substring(2, first.indexOf(';')), id = cookie.substring(11, cookie.indexOf('|'));
    assertEquals("1 JSESSIONID=", first.substring(0, 13));
    HttpServerProcess other = new HttpServerProcess(POOLED);
    try {
      // A second server on the same database reads the same session row, so the count continues at
      // 2.
      assertEquals("2", count(other, cookie));
      server.stop();
      server = new HttpServerProcess(POOLED);
      // The row survives the restart of the first server, so the count reaches 3.
      assertEquals("3", count(server, cookie));
      HttpURLConnection end = server.open("/pool");
      end.setRequestProperty("Cookie", cookie);
      assertEquals(200, end.getResponseCode());
      // The request without parameters invalidates the session, which must delete its row.
      assertEquals(0, rows(id));
      String stale = count(other, null);
      // 13 is the length of "1 JSESSIONID=", given a one-digit count.
      String staleId = stale.substring(13, stale.indexOf('|'));
      // An access time of 0 puts this session far past its 30-day timeout.
      assertEquals(1, rows("update wl_servlet_sessions set wl_access_time = 0 where wl_id = '" + staleId + "'"));
      // Polls for up to 50 × 100 ms for a sweep, which runs every second, to delete the stale row.
      for (int i = 0; i < 50 && rows(staleId) > 0; i++) Thread.sleep(100);
      assertEquals(0, rows(staleId));
    } finally {
      other.stop();
    }
  }

  @Test
  public void aJdbcSessionKeepsAnObjectOfAServletsOwnClass() throws Exception {
    HttpURLConnection first = server.open("/kept");
    assertEquals("1", new String(first.getInputStream().readAllBytes()));
    HttpURLConnection second = server.open("/kept");
    // Sends back only the name=value part of the cookie, dropping its attributes.
    second.setRequestProperty("Cookie", first.getHeaderField("Set-Cookie").replaceAll(";.*", ""));
    // A reply of 2 shows that the Box written to the JDBC session was read back as Kept's own
    // class.
    assertEquals("2", new String(second.getInputStream().readAllBytes()));
  }

  @Test
  public void aPlainValueReplacesABeanInAJdbcSession() throws Exception {
    assertEquals("200 plain [x]", server.get("/pool?ejb"));
  }

  @Test
  public void aJdbcSessionOfThirtyDaysOutlivesTheSweeps() throws Exception {
    String first = count(server, null);
    // Waits past at least two sweeps of the 1-second interval; the 30-day timeout must keep the
    // session.
    Thread.sleep(2500);
    assertEquals("2", count(server, first.substring(2, first.indexOf(';'))));
  }

  @Test
  public void aSecondGetSessionOfTheFirstRequestGivesItsSession() throws Exception {
    HttpURLConnection c = server.open("/pool?count&again");
    assertEquals("1 1", new String(c.getInputStream().readAllBytes()));
    // Both getSession calls must share one session, so exactly one cookie is set.
    assertEquals(1, c.getHeaderFields().get("Set-Cookie").size());
  }

  @Test
  public void jdbcStoreWithoutPoolIsReportedAtStart() throws Exception {
    // Starts a server with the JDBC store but no persistentStorePool; the first session request
    // must fail, and both log lines must appear.
    HttpServerProcess lone = new HttpServerProcess(SETTINGS);
    try {
      lone.get("/pool?count");
      lone.process.await("persistentStorePool='' names no connection pool");
      lone.process.await("Could not create new session");
    } finally {
      lone.stop();
    }
  }
}
