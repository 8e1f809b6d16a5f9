/*
 * Builds web applications in a temporary directory and deploys them on one server started before
 * the tests. It compiles Show.java against the servlet API and then makes three applications:
 * "dir", a directory with BASIC login and the class under WEB-INF/classes; "war", with FORM login
 * and the class in a jar, zipped into app.war; and "broken", whose web.xml does not parse. The
 * server settings add users, groups, the web apps and a "show" servlet on the default paths. Tests
 * send requests and compare "status body" strings. stop() shuts the server down and deletes the
 * directory.
 */
package weblogic.servlet.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.t3.srvr.HttpServerProcess;

/**
 * Web applications made in a temporary directory, deployed by the server started as the README
 * starts it: a directory, a .war and one that does not deploy.
 */
public class WebAppJobsTest {

  /**
   * Resolved against the working directory the tests run in.
   */
  static final File SOURCE = new File("src/test/webapp");

  static File apps;
  static HttpServerProcess server;

  @BeforeClass
  public static void start() throws Exception {
    apps = Files.createTempDirectory("webapps").toFile();
    // The location of the code that holds javax.servlet.Servlet serves as the compiler's
    // classpath.
    String servletApi = javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    // The compiler returns 0 on success and writes the class to apps/app/Show.class, which makeApp
    // then copies.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", servletApi, "-d", apps.getPath(),
                                                             SOURCE + "/Show.java"));
    makeApp("dir", "BASIC</auth-method>", "classes/app/Show.class");
    // the .war holds its class in a jar, and logs in by form
    makeApp("war", "FORM</auth-method><form-login-config><form-login-page>/login.html</form-login-page>"
            + "<form-error-page>/loginerror.html</form-error-page></form-login-config>", "lib/show.jar");
    // The servlet element is never closed, so deployment fails with a parse error, which the last
    // test waits for.
    write("broken/WEB-INF/web.xml", "<web-app>\n<servlet>\n</web-app>\n");
    Path war = new File(apps, "war").toPath();
    // Zips every regular file under the war directory, named relative to it, so WEB-INF sits at
    // the root of app.war.
    zip(new File(apps, "app.war"), Files.walk(war).filter(Files::isRegularFile).toArray(Path[]::new), war);
    server = new HttpServerProcess("weblogic.password.joe=joepw\nweblogic.password.ann=annpw\nweblogic.password.sue=suepw\n"
      + "weblogic.security.group.staff=sue\nweblogic.security.group.clerk=joe\n"
      + "weblogic.httpd.register.show=app.Show\nweblogic.httpd.servlet.classpath=" + apps + "/dir/WEB-INF/classes\n"
      + "weblogic.httpd.webApp.dir=" + apps + "/dir\nweblogic.httpd.webApp.war=" + apps + "/app.war\n"
      + "weblogic.httpd.webApp.broken=" + apps + "/broken\n");
  }

  /** The web application with that login-config, its class in WEB-INF/classes or in a jar of WEB-INF/lib. */
  static void makeApp(String name, String login, String showClass) throws Exception {
    // The template's LOGIN placeholder becomes a login-config. The login text continues after the
    // opening auth-method tag and has to close it.
    write(name + "/WEB-INF/web.xml", new String(Files.readAllBytes(new File(SOURCE, "WEB-INF/web.xml").toPath()))
          .replace("LOGIN", "<login-config><auth-method>" + login + "</login-config>"));
    Files.copy(new File(SOURCE, "WEB-INF/weblogic.xml").toPath(), new File(apps, name + "/WEB-INF/weblogic.xml").toPath());
    for (String file : new String[] {"welcome.html", "missing.html", "failure.html", "notes.txt", "data.foo", "login.html", "loginerror.html"}) {
      // Each file's content is "file " plus its name, so a response shows which file was served.
      write(name + "/" + file, "file " + file);
    }
    File target = new File(apps, name + "/WEB-INF/" + showClass);
    target.getParentFile().mkdirs();
    if (showClass.endsWith(".jar")) {
      // The jar entry is named relative to apps, which gives app/Show.class.
      zip(target, new Path[] {new File(apps, "app/Show.class").toPath()}, apps.toPath());
    } else {
      Files.copy(new File(apps, "app/Show.class").toPath(), target.toPath());
    }
  }

  static void zip(File zipFile, Path[] files, Path dir) throws Exception {
    // try-with-resources closes the stream, and this also finishes the zip. Each file is read
    // whole into memory.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
      for (Path p : files) {
        zip.putNextEntry(new ZipEntry(dir.relativize(p).toString()));
        zip.write(Files.readAllBytes(p));
      }
    }
  }

  static void write(String path, String text) throws Exception {
    File f = new File(apps, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    // Reverse order deletes each file before its directory, since a directory that is not empty
    // cannot be deleted.
    Files.walk(apps.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
  }

  /** The status and body; a request with a form is a POST. */
  static String send(String path, String header, String value, String form) throws Exception {
    HttpURLConnection c = server.open(path);
    if (header != null) c.setRequestProperty(header, value);
    // Writing a body makes the request a POST.
    if (form != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes());
    }
    // For statuses of 400 and above the body comes from the error stream, because getInputStream
    // throws for them.
    String body = new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes());
    return c.getResponseCode() + " " + (c.getResponseCode() == 302 ? c.getHeaderField("Location") : body);
  }

  static String basic(String user) {
    // Each user's password in the settings is the name plus "pw", so joe sends "joe:joepw" in
    // Base64.
    return "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + user + "pw").getBytes());
  }

  @Test
  public void aDirectoryAndAWarServeWhatTheirWebXmlDeclares() throws Exception {
    for (String ctx : new String[] {"/dir", "/war"}) {
      assertEquals("200 /show|blue|ann|null|false|false|GET|null|null|null", server.get(ctx + "/show"));
      // exact before prefix before extension
      assertTrue(server.get(ctx + "/tree/a.do").startsWith("200 /tree|"));
      assertTrue(server.get(ctx + "/x/a.do").startsWith("200 /x/a.do|"));
      // A request for the context root is redirected to the welcome file.
      assertEquals("302 http://127.0.0.1:" + server.port + ctx + "/welcome.html", send(ctx + "/", null, null, null));
      assertEquals("404 file missing.html", server.get(ctx + "/nothing"));
      // Files under WEB-INF are not served and get the same 404 page as a missing path.
      assertEquals("404 file missing.html", server.get(ctx + "/WEB-INF/web.xml"));
      assertEquals("500 file failure.html", server.get(ctx + "/show?op=fail"));
      assertEquals("application/x-foo", server.open(ctx + "/data.foo").getContentType());
    }
  }

  @Test
  public void aRealPathKeepsANameThatBeginsWithTheContextName() throws Exception {
    // A context named dir does not strip the "dir" at the start of "directory" from the real path.
    assertEquals("200 " + new File(apps, "dir/directory/x.txt").getPath(), server.get("/dir/tree/directory/x.txt?op=real"));
  }

  @Test
  public void environmentEntriesHaveTheirTypes() throws Exception {
    assertEquals("200 hi java.lang.Integer 42", server.get("/war/show?op=env"));
  }

  @Test
  public void basicLoginAdmitsTheUsersAndGroupsOfTheRole() throws Exception {
    HttpURLConnection none = server.open("/dir/secure/x");
    // With no credentials the server answers 401 and challenges for BASIC login.
    assertEquals(401, none.getResponseCode());
    assertEquals("Basic realm=\"weblogic\"", none.getHeaderField("WWW-Authenticate"));
    // joe is assigned to manager, sue through her group; the unassigned role clerk is the realm group
    assertEquals("200 /secure|blue|ann|joe|true|true|GET|null|null|BASIC", send("/dir/secure/x", "Authorization", basic("joe"), null));
    assertEquals("200 /secure|blue|ann|sue|true|false|GET|null|null|BASIC", send("/dir/secure/x", "Authorization", basic("sue"), null));
    // ann logs in but holds no role that the path requires, so she is refused.
    assertTrue(send("/dir/secure/x", "Authorization", basic("ann"), null).contains("don't grant adequate privileges"));
  }

  @Test
  public void formLoginShowsTheLoginPageAndReplaysThePost() throws Exception {
    HttpURLConnection first = server.open("/war/secure/order");
    first.setDoOutput(true);
    first.getOutputStream().write("item=book".getBytes());
    // An unauthenticated POST gets the login page and a session cookie, and the post is kept for
    // later.
    assertEquals("file login.html", new String(first.getInputStream().readAllBytes()));
    // Only name=value is kept; the cookie attributes after ";" are dropped.
    String cookie = first.getHeaderField("Set-Cookie").replaceAll(";.*", "");
    String check = "/war/secure/j_security_check";
    // A wrong password shows the login error page with status 200.
    assertEquals("200 file loginerror.html", send(check, "Cookie", cookie, "j_username=joe&j_password=no"));
    HttpURLConnection login = server.open(check);
    login.setRequestProperty("Cookie", cookie);
    login.setDoOutput(true);
    login.getOutputStream().write("j_username=joe&j_password=joepw".getBytes());
    // A correct login redirects to the page first asked for.
    assertEquals("http://127.0.0.1:" + server.port + "/war/secure/order", login.getHeaderField("Location"));
    // the login has a new session id; the one given out before it is not logged in
    String renewed = login.getHeaderField("Set-Cookie").replaceAll(";.*", "");
    assertEquals("200 file login.html", send("/war/secure/order", "Cookie", cookie, null));
    // The first request after login replays the kept POST with item=book, and the one after it is
    // a plain GET.
    assertEquals("200 /secure|blue|ann|joe|true|true|POST|book|null|FORM", send("/war/secure/order", "Cookie", renewed, null));
    assertEquals("200 /secure|blue|ann|joe|true|true|GET|null|null|FORM", send("/war/secure/order", "Cookie", renewed, null));
    // a body too large to keep for the login is refused
    HttpURLConnection big = server.open("/war/secure/order");
    big.setDoOutput(true);
    // A 70000-byte body gets 413.
    big.getOutputStream().write(new byte[70000]);
    assertEquals(413, big.getResponseCode());
  }

  @Test
  public void theUrlListDecidesForAWebAppAsForOtherPaths() throws Exception {
    // A second server deploys only dir and allows /dir/show to joe alone by its URL list.
    HttpServerProcess urls = new HttpServerProcess("weblogic.password.joe=joepw\nweblogic.password.ann=annpw\n"
      + "weblogic.httpd.webApp.dir=" + apps + "/dir\nweblogic.allow./dir/show.weblogic.url=joe\n");
    try {
      // ann asks again after joe, which shows that joe's access does not let ann in later.
      for (String user : new String[] {"ann", "joe", "ann"}) {
        HttpURLConnection c = urls.open("/dir/show");
        c.setRequestProperty("Authorization", basic(user));
        assertEquals(user, "joe".equals(user) ? 200 : 401, c.getResponseCode());
      }
    } finally {
      urls.stop();
    }
  }

  @Test
  public void anIncludedFileLiesInsideTheIncludingResponse() throws Exception {
    // The default document root gets its own notes.txt, so the two includes can be told apart.
    Files.write(new File(server.home, "myserver/public_html/notes.txt").toPath(), "default notes".getBytes());
    assertEquals("200 [default notes]", server.get("/show?op=include"));
    assertEquals("200 [file notes.txt]", server.get("/dir/show?op=include"));
  }

  @Test
  public void aWebAppThatCannotDeployIsLoggedAndTheOthersServe() throws Exception {
    // Waits for the log line that reports the broken application's deployment failure.
    server.process.await("Web application broken (" + apps + "/broken) is not deployed: org.xml.sax.SAXParseException");
    assertTrue(server.get("/broken/show").startsWith("404 "));
    // The default document root still serves.
    assertTrue(server.get("/index.html").startsWith("200 "));
  }
}
