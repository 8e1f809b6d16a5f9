package weblogic.t3.srvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP jobs against the server started as the README starts it, with test servlets
 * registered in its settings.
 */
public class HttpJobsTest {

  static HttpServerProcess server;
  static File reloadable;

  @BeforeClass
  public static void start() throws Exception {
    reloadable = Files.createTempDirectory("servlets").toFile();
    compileReloadable("v1");
    server = new HttpServerProcess(
      "weblogic.httpd.register.echo=weblogic.servlet.TestServlets$Echo\n"
      + "weblogic.httpd.initArgs.echo=greeting=hello\n"
      + "weblogic.httpd.register.*.echo=weblogic.servlet.TestServlets$Echo\n"
      + "weblogic.httpd.register.counter=weblogic.servlet.TestServlets$Counter\n"
      + "weblogic.httpd.register.ctx=weblogic.servlet.TestServlets$Context\n"
      + "weblogic.httpd.register.secret=weblogic.servlet.TestServlets$Echo\n"
      + "weblogic.httpd.register.reloadable=Reloadable\n"
      + "weblogic.httpd.servlet.classpath=" + reloadable + "\n"
      + "weblogic.httpd.servlet.reloadCheckSecs=0\n"
      + "weblogic.httpd.session.timeoutSecs=2\n"
      + "weblogic.httpd.session.invalidationIntervalSecs=1\n"
      + "weblogic.httpd.keepAliveSecs=1\n"
      + "weblogic.password.joe=joepw\n"
      + "weblogic.password.ann=annpw\n"
      + "weblogic.allow.execute.weblogic.servlet.secret=joe\n"
      + "weblogic.security.net.connectionFilter=weblogic.servlet.TestServlets$RefuseFilter\n");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static String basic(String user, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
  }

  static void compileReloadable(String version) throws Exception {
    File src = new File(reloadable, "Reloadable.java");
    try (FileWriter w = new FileWriter(src)) {
      w.write("public class Reloadable extends javax.servlet.http.HttpServlet {\n"
        + "  protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)\n"
        + "    throws java.io.IOException { r.getWriter().print(\"" + version + "\"); }\n}\n");
    }
    String servletApi = javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", servletApi, src.getPath()));
    new File(reloadable, "Reloadable.class").setLastModified(System.currentTimeMillis() + ("v1".equals(version) ? 0 : 5000));
  }

  @Test
  public void servletAnswersGetPostAndHead() throws Exception {
    assertEquals("200 method=GET\nservletPath=/echo\npathInfo=/a/b\nquery=name=x&name=y\nparam name=x,y\nuser=null\ninit=hello\n",
                 server.get("/echo/a/b?name=x&name=y"));
    HttpURLConnection post = server.open("/echo?q=1");
    post.setDoOutput(true);
    post.getOutputStream().write("a=1&b=two+words".getBytes());
    String body = new String(post.getInputStream().readAllBytes());
    assertTrue(body, body.startsWith("method=POST\n") && body.contains("param a=1\n")
               && body.contains("param b=two words\n") && body.contains("param q=1\n"));
    HttpURLConnection head = server.open("/echo");
    head.setRequestMethod("HEAD");
    assertEquals(200, head.getResponseCode());
    assertEquals("HEAD", head.getHeaderField("X-Echo"));
    assertEquals(0, head.getInputStream().readAllBytes().length);
    // a body past the buffer, which commits the headers early, is not sent either
    String bigHead = server.raw("HEAD /echo?size=20000 HTTP/1.0\r\n\r\n");
    assertTrue(bigHead, bigHead.endsWith("\r\n\r\n"));
  }

  @Test
  public void aKeptAliveConnectionServesASecondRequest() throws Exception {
    try (Socket s = new Socket("127.0.0.1", server.port)) {
      OutputStream out = s.getOutputStream();
      InputStream in = s.getInputStream();
      for (int i = 0; i < 2; i++) {
        out.write("GET /echo?n=1 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
        String head = readHead(in);
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n") && head.contains("Connection: Keep-Alive"));
        int len = Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        assertEquals(len, in.readNBytes(len).length);
      }
    }
  }

  @Test
  public void anErrorAfterAStatedContentLengthIsSentWithItsOwnLength() throws Exception {
    try (Socket s = new Socket("127.0.0.1", server.port)) {
      s.setSoTimeout(10000);
      OutputStream out = s.getOutputStream();
      InputStream in = s.getInputStream();
      for (String t : new String[] {"notfound", "runtime"}) {
        out.write(("GET /x.echo?length=5&throw=" + t + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
        String head = readHead(in);
        assertTrue(head, head.startsWith("notfound".equals(t) ? "HTTP/1.1 404 " : "HTTP/1.1 500 "));
        int len = Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        assertTrue(new String(in.readNBytes(len)).trim().endsWith("</html>"));
      }
    }
  }

  static String readHead(InputStream in) throws Exception {
    StringBuilder sb = new StringBuilder();
    while (sb.indexOf("\r\n\r\n") < 0) {
      int c = in.read();
      if (c < 0) break;
      sb.append((char) c);
    }
    return sb.toString();
  }

  @Test
  public void unknownPathsAndFailingServletsGiveTheirStatus() throws Exception {
    assertTrue(server.get("/nosuchfile.html").startsWith("404 "));
    assertTrue(server.get("/echo?throw=servlet").startsWith("500 "));
    assertTrue(server.get("/echo?throw=runtime").startsWith("500 "));
    assertTrue(server.get("/x.echo?throw=notfound").startsWith("404 "));
    assertTrue(server.get("/x.echo?throw=unavailable").startsWith("503 "));
  }

  @Test
  public void staticFilesComeWithTheirTypeFromTheDocumentRoot() throws Exception {
    HttpURLConnection c = server.open("/index.html");
    assertEquals(200, c.getResponseCode());
    assertEquals("text/html", c.getContentType());
    assertTrue(new String(c.getInputStream().readAllBytes()).contains("<h1>Application Server</h1>"));
    HttpURLConnection dir = server.open("/?a=b");
    assertEquals(302, dir.getResponseCode());
    assertEquals("http://127.0.0.1:" + server.port + "/index.html?a=b", dir.getHeaderField("Location"));
    String dotdot = server.raw("GET /../weblogic.properties HTTP/1.0\r\n\r\n");
    assertTrue(dotdot, dotdot.startsWith("HTTP/1.0 404 ") && !dotdot.contains("weblogic.password"));
  }

  @Test
  public void headersPastTheMaximumDropTheConnection() throws Exception {
    StringBuilder big = new StringBuilder("GET /echo HTTP/1.0\r\nX-Big: ");
    for (int i = 0; i < 9000; i++) big.append('a');
    assertEquals("", server.raw(big + "\r\n\r\n"));
    server.process.await("exceeds the configured maximum of 8192 bytes");
  }

  @Test
  public void aSessionCountsUntilInvalidatedOrTimedOut() throws Exception {
    HttpURLConnection first = server.open("/counter");
    assertEquals("count=1", new String(first.getInputStream().readAllBytes()));
    String cookie = first.getHeaderField("Set-Cookie").replaceAll(";.*", "");
    assertTrue(cookie, cookie.startsWith("JSESSIONID="));
    HttpURLConnection second = server.open("/counter");
    second.setRequestProperty("Cookie", cookie);
    assertEquals("count=2", new String(second.getInputStream().readAllBytes()));
    HttpURLConnection end = server.open("/counter?invalidate");
    end.setRequestProperty("Cookie", cookie);
    assertEquals("invalidated", new String(end.getInputStream().readAllBytes()));
    server.process.await("valueUnbound listener of session " + cookie.substring(11));
    HttpURLConnection again = server.open("/counter");
    again.setRequestProperty("Cookie", cookie);
    assertEquals("count=1", new String(again.getInputStream().readAllBytes()));
    // unused past its timeout of 2 seconds, the session is reaped
    String timedOut = again.getHeaderField("Set-Cookie").replaceAll(";.*", "");
    server.process.await("valueUnbound listener of session " + timedOut.substring(11));
    HttpURLConnection later = server.open("/counter");
    later.setRequestProperty("Cookie", timedOut);
    assertEquals("count=1", new String(later.getInputStream().readAllBytes()));
  }

  @Test
  public void aSessionOfThirtyDaysOutlivesTheSweeps() throws Exception {
    HttpURLConnection first = server.open("/counter?month");
    assertEquals("count=1", new String(first.getInputStream().readAllBytes()));
    Thread.sleep(2500);
    HttpURLConnection later = server.open("/counter");
    later.setRequestProperty("Cookie", first.getHeaderField("Set-Cookie").replaceAll(";.*", ""));
    assertEquals("count=2", new String(later.getInputStream().readAllBytes()));
  }

  @Test
  public void anAclAsksForCredentialsAndGrantsItsUsers() throws Exception {
    HttpURLConnection none = server.open("/secret");
    assertEquals(401, none.getResponseCode());
    assertEquals("Basic realm=\"weblogic\"", none.getHeaderField("WWW-Authenticate"));
    assertTrue(new String(none.getErrorStream().readAllBytes()).contains("No credentials supplied"));
    HttpURLConnection wrong = server.open("/secret");
    wrong.setRequestProperty("Authorization", basic("joe", "wrong"));
    assertEquals(401, wrong.getResponseCode());
    assertTrue(new String(wrong.getErrorStream().readAllBytes()).contains("Invalid credentials"));
    HttpURLConnection right = server.open("/secret");
    right.setRequestProperty("Authorization", basic("joe", "joepw"));
    assertEquals(200, right.getResponseCode());
    assertTrue(new String(right.getInputStream().readAllBytes()).contains("user=joe\n"));
  }

  @Test
  public void basicAuthenticationBranches() throws Exception {
    HttpURLConnection digest = server.open("/secret");
    digest.setRequestProperty("Authorization", "Digest username=\"joe\"");
    assertEquals(401, digest.getResponseCode());
    assertTrue(new String(digest.getErrorStream().readAllBytes()).contains("Only Basic authentication credentials accepted"));
    HttpURLConnection ann = server.open("/secret");
    ann.setRequestProperty("Authorization", basic("ann", "annpw"));
    assertEquals(401, ann.getResponseCode());
    assertTrue(new String(ann.getErrorStream().readAllBytes()).contains("Supplied credentials don't grant adequate privileges"));
    // a servlet no ACL covers is open to everyone
    assertTrue(server.get("/echo").startsWith("200 "));
  }

  @Test
  public void theServletContextApi() throws Exception {
    assertEquals("200 attribute=yes\nremoved=null\n", server.get("/ctx?op=attribute"));
    assertEquals("200 docroot=public_html\n", server.get("/ctx?op=init"));
    assertEquals("200 realpath=" + new File(server.home, "myserver/public_html/index.html").getCanonicalPath() + "\n",
                 server.get("/ctx?op=realpath"));
    assertTrue(server.get("/ctx?op=resource").startsWith("200 resource=<html>"));
    assertEquals("200 mime=text/html,text/plain\n", server.get("/ctx?op=mime"));
    String include = server.get("/ctx?op=include");
    assertTrue(include, include.startsWith("200 before\nmethod=GET\nservletPath=/ctx\n") && include.endsWith("after\n"));
    String forward = server.get("/ctx?op=forward");
    assertTrue(forward, forward.startsWith("200 method=GET\nservletPath=/echo\npathInfo=/forwarded\nquery=from=context\n"));
  }

  @Test
  public void theConnectionFilterRefusesAnAddress() throws Exception {
    try (Socket s = new Socket("127.0.0.1", server.port, InetAddress.getByName("127.0.0.2"), 0)) {
      s.setSoTimeout(10000);
      s.getOutputStream().write("GET /index.html HTTP/1.0\r\n\r\n".getBytes());
      assertEquals(-1, s.getInputStream().read());
    }
    server.process.await("Connection refused: refused HTTP connection from 127.0.0.2:");
    assertTrue(server.get("/index.html").startsWith("200 "));
  }

  @Test
  public void theBufferSetsTheContentLengthUnlessTheBodyOutgrowsIt() throws Exception {
    HttpURLConnection small = server.open("/echo?size=100");
    assertEquals(100, small.getContentLength());
    assertEquals("Keep-Alive", small.getHeaderField("Connection"));
    HttpURLConnection big = server.open("/echo?size=20000");
    assertEquals(-1, big.getContentLength());
    assertEquals("close", big.getHeaderField("Connection"));
    assertEquals(20000, big.getInputStream().readAllBytes().length);
  }

  @Test
  public void anIdleKeptAliveConnectionIsClosed() throws Exception {
    try (Socket s = new Socket("127.0.0.1", server.port)) {
      s.getOutputStream().write("GET /echo?size=1 HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
      InputStream in = s.getInputStream();
      readHead(in);
      assertEquals('x', in.read());
      s.setSoTimeout(15000);
      assertEquals(-1, in.read());
    }
  }

  @Test
  public void aChangedServletClassIsReloaded() throws Exception {
    assertEquals("200 v1", server.get("/reloadable"));
    compileReloadable("v2");
    assertEquals("200 v2", server.get("/reloadable"));
  }
}
