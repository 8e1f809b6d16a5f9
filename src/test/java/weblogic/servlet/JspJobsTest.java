/*
 * Starts one server process before the tests and serves JSP pages through it, checking each
 * response text and how often the server logs that it compiled a page. Two places hold the pages.
 * The first is a temporary directory that is both the servlet classpath and the root of a web
 * application named "app", whose web.xml maps a tag library by uri. The second is the server's own
 * document root, where each test writes pages with page() and then fetches them. The server, the
 * classpath directory and the document root are static and shared by every test, so the server
 * output that count() reads keeps growing across tests.
 */
package weblogic.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.JspcTest;
import weblogic.t3.srvr.HttpServerProcess;

/**
 * JSP pages served by the server started as the README starts it, from its shipped settings.
 */
public class JspJobsTest {

  static HttpServerProcess server;
  static File classes;
  static File docroot;

  /** A bean of the pages. */
  public static class Person {
    /**
     * jsp:setProperty with property="*" fills these two fields from request parameters of the same
     * names.
     */
    private String name;
    private int age;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
  }

  /** A body tag that writes its body in upper case, "times" times. */
  public static class Shout extends BodyTagSupport {
    private int times;
    public void setTimes(int times) { this.times = times; }
    /**
     * Prints the body, upper-cased, "times" times to the writer that encloses the tag, then
     * returns SKIP_BODY so the body is not evaluated again; with times 2 and body "hi ann." this
     * gives "HI ANN.HI ANN.", and with times 0 nothing is written. An IOException is passed on as
     * a JspException that keeps only its text.
     */
    public int doAfterBody() throws JspException {
      try {
        for (int i = 0; i < times; i++) getPreviousOut().print(getBodyContent().getString().toUpperCase());
      } catch (IOException e) {
        throw new JspException(e.toString());
      }
      return SKIP_BODY;
    }
  }

  /**
   * A tag library with one tag, shout, backed by Shout and taking the attribute times; the web
   * application and the document root each get their own copy.
   */
  static final String TLD = "<?xml version=\"1.0\"?>\n<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN\""
    + " \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">\n<taglib><tlibversion>1.0</tlibversion><shortname>t</shortname>"
    + "<tag><name>shout</name><tagclass>weblogic.servlet.JspJobsTest.Shout</tagclass>"
    + "<attribute><name>times</name></attribute></tag></taglib>";

  @BeforeClass
  public static void start() throws Exception {
    // This one directory holds the classes the server loads and, under app, the web application.
    classes = Files.createTempDirectory("pages").toFile();
    // the web application's taglib map names the tag library by a uri
    JspcTest.page(classes, "app/WEB-INF/web.xml", "<web-app><taglib><taglib-uri>/shouts</taglib-uri>"
      + "<taglib-location>/WEB-INF/t.tld</taglib-location></taglib></web-app>");
    JspcTest.page(classes, "app/WEB-INF/t.tld", TLD);
    // The page reaches the tag library through the uri /shouts, which web.xml maps to
    // WEB-INF/t.tld.
    JspcTest.page(classes, "app/in/app.jsp", "<%@ taglib uri=\"/shouts\" prefix=\"s\" %>"
      + "<%= request.getContextPath() %> <%= request.getServletPath() %> <s:shout times=\"1\">x</s:shout>");
    // The settings give the server this directory as its servlet classpath and deploy the web
    // application "app" from its app subdirectory.
    server = new HttpServerProcess("weblogic.httpd.servlet.classpath=" + classes + "\n"
      + "weblogic.httpd.webApp.app=" + classes + "/app\n");
    // Pages written under this directory are served from the server's root path, outside the web
    // application.
    docroot = new File(server.home, "myserver/public_html");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static void page(String path, String text) throws Exception {
    // Sets the page's modification time two seconds ahead, so a page rewritten in the same second
    // as its last compile still looks newer to the server.
    JspcTest.page(docroot, path, text).setLastModified(System.currentTimeMillis() + 2000);
  }

  static int count(String part) {
    // A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // number of matches even when the output ends with one; for example "aXbX" split on X gives
    // three pieces, which means two matches. Pattern.quote makes characters such as "." and "/"
    // match literally.
    return server.process.output().split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void aPageRunsAndIsMadeAgainWhenItChanges() throws Exception {
    page("inc/static.jsp", "static <%= \"include\" %>");
    page("inc/other.jsp", "other page for <%= request.getParameter(\"who\") %>");
    // The page uses a declaration, a scriptlet loop, expressions, the session, a static include
    // and a dynamic include that passes a parameter.
    page("hello.jsp", "<%! int twice(int i) { return 2 * i; } %><% for (int i = 1; i < 4; i++) { %><%= twice(i) %>,<% } %>"
      + "<%= request.getParameter(\"name\") %> <% session.setAttribute(\"x\", \"y\"); %><%= session.getAttribute(\"x\") %>\n"
      + "<%@ include file=\"inc/static.jsp\" %>\n<jsp:include page=\"inc/other.jsp\" flush=\"true\">"
      + "<jsp:param name=\"who\" value=\"<%= 6 * 7 %>\"/></jsp:include>\nv1");
    // The loop prints twice(1..3) as 2,4,6, and the jsp:param value 6 * 7 reaches other.jsp as 42.
    String expected = "200 2,4,6,joe y\nstatic include\nother page for 42\n";
    assertEquals(expected + "v1", server.get("/hello.jsp?name=joe"));
    // A second request for the unchanged page is served without another compile, so the count
    // below stays at 1.
    assertEquals(expected + "v1", server.get("/hello.jsp?name=joe"));
    assertEquals(1, count("Compiled /hello.jsp"));
    // Rewriting the page with v2 in place of v1 makes it compile a second time.
    page("hello.jsp", new String(Files.readAllBytes(new File(docroot, "hello.jsp").toPath())).replace("v1", "v2"));
    assertEquals(expected + "v2", server.get("/hello.jsp?name=joe"));
    // Changing only the statically included file recompiles hello.jsp too, because that file's
    // text is compiled into the page; this makes three compiles in all.
    page("inc/static.jsp", "changed");
    assertTrue(server.get("/hello.jsp").contains("\nchanged\n"));
    assertEquals(3, count("Compiled /hello.jsp"));
    // The app page sees the context path /app and the servlet path /in/app.jsp, and its shout tag
    // with times 1 turns x into X.
    assertEquals("200 /app /in/app.jsp X", server.get("/app/in/app.jsp"));
  }

  @Test
  public void anErrorPageGetsTheExceptionAndACompileErrorGives500() throws Exception {
    // The "if (true)" lets the statements after the throw compile; without it javac would reject
    // them as unreachable.
    page("throws.jsp", "<%@ page errorPage=\"caught.jsp\" %>x<% if (true) throw new IllegalStateException(\"boom\"); %>");
    page("caught.jsp", "<%@ page isErrorPage=\"true\" %>caught <%= exception.getMessage() %>");
    // The error page is served with status 200 and receives the thrown exception's message.
    assertEquals("200 caught boom", server.get("/throws.jsp"));
    page("broken.jsp", "<% int x = ; %>");
    String res = server.get("/broken.jsp");
    // A page that does not compile gives a 500 whose body holds the javac message.
    assertTrue(res, res.startsWith("500 ") && res.contains("Compilation of /broken.jsp failed:") && res.contains("illegal start of expression"));
    // Only the first four characters, the status and its space, are compared.
    assertEquals("404 ", server.get("/missing.jsp").substring(0, 4));
    // The included path comes from the request. When the include fails, the exception goes to this
    // page's error page, as the next two requests show for a missing page and for a page that does
    // not compile.
    page("incl.jsp", "<%@ page errorPage=\"caught.jsp\" %><% pageContext.include(request.getParameter(\"p\")); %>");
    assertEquals("200 caught /missing.jsp", server.get("/incl.jsp?p=missing.jsp"));
    assertTrue(server.get("/incl.jsp?p=broken.jsp").startsWith("200 caught Compilation of /broken.jsp failed:"));
    // throws.jsp still serves the same way after the failed pages.
    assertEquals("200 caught boom", server.get("/throws.jsp"));
  }

  @Test
  public void beansAndTagsOfATagLibrary() throws Exception {
    // This copy of the library sits in the document root, and bean.jsp names it by its path.
    page("WEB-INF/tlds/t.tld", TLD);
    page("bean.jsp", "<%@ taglib uri=\"WEB-INF/tlds/t.tld\" prefix=\"t\" %><jsp:useBean id=\"p\" class=\"weblogic.servlet.JspJobsTest.Person\"/>"
      + "<jsp:setProperty name=\"p\" property=\"*\"/><jsp:getProperty name=\"p\" property=\"name\"/> <%= p.getAge() + 1 %> "
      + "<t:shout times=\"<%= 2 %>\">hi <jsp:getProperty name=\"p\" property=\"name\"/>.</t:shout>");
    // The form body turns the request into a POST, and its parameters fill the bean; age 41 prints
    // as 42. The body is read directly, so it has no status prefix.
    HttpURLConnection c = server.open("/bean.jsp");
    c.setDoOutput(true);
    c.getOutputStream().write("name=ann&age=41".getBytes());
    assertEquals("ann 42 HI ANN.HI ANN.", new String(c.getInputStream().readAllBytes()));
  }

  @Test
  public void withoutABufferThePageStreamsAndWithoutAutoFlushAFullBufferFails() throws Exception {
    page("buffered.jsp", "buffered");
    page("unbuffered.jsp", "<%@ page buffer=\"none\" %>streamed");
    // The loop writes 500 times ten characters, 5000 in all, into a buffer the page limits and
    // never flushes.
    page("overflow.jsp", "<%@ page buffer=\"1kb\" autoFlush=\"false\" %><% for (int i = 0; i < 500; i++) { %>0123456789<% } %>");
    // The buffered page gets a Content-Length equal to the eight characters of "buffered".
    assertEquals("8", server.open("/buffered.jsp").getHeaderField("Content-Length"));
    HttpURLConnection c = server.open("/unbuffered.jsp");
    // With buffer="none" the page streams its output and sends no Content-Length.
    assertNull(c.getHeaderField("Content-Length"));
    assertEquals("streamed", new String(c.getInputStream().readAllBytes()));
    assertEquals(500, server.open("/overflow.jsp").getResponseCode());
    // Waits for the server to log the overflow.
    server.process.await("JSP autoFlush: 'false', and buffer size of: '4096' has been exceeded.");
  }

  @Test
  public void aPageCompiledAheadIsServedUntilItChangesOrNeverWhenNeverStale() throws Exception {
    page("ahead.jsp", "ahead v1");
    page("never.jsp", "never v1");
    // jspc compiles the page ahead of time into the servlet classpath directory; the second call
    // adds -neverStale.
    JspcTest.jspc(null, "-d", classes.getPath(), "-docroot", docroot.getPath(), docroot + "/ahead.jsp");
    JspcTest.jspc(null, "-neverStale", "-d", classes.getPath(), "-docroot", docroot.getPath(), docroot + "/never.jsp");
    assertEquals("200 ahead v1", server.get("/ahead.jsp"));
    assertEquals("200 never v1", server.get("/never.jsp"));
    // The compiled class is served, and the server does not compile the page itself.
    assertFalse(server.process.output().contains("Compiled /ahead.jsp"));
    page("ahead.jsp", "ahead v2");
    page("never.jsp", "never v2");
    // never.jsp is pushed further ahead in time. Even so, the server keeps serving its v1 class
    // and never compiles it, while ahead.jsp is served as v2.
    new File(docroot, "never.jsp").setLastModified(System.currentTimeMillis() + 5000);
    assertEquals("200 ahead v2", server.get("/ahead.jsp"));
    assertEquals("200 never v1", server.get("/never.jsp"));
    assertFalse(server.process.output().contains("Compiled /never.jsp"));
  }
}
