/*
 * Runs the JSP translator on pages written to a temporary document root and checks substrings of
 * the Java source it writes; nothing is compiled or served. translate() writes the page, builds a
 * context that finds classes in the document root, and reads back the first generated file.
 * refused() expects a JspException whose message starts with the page path and line number. JUnit
 * creates a new instance for each test, so each test gets its own document root and options.
 */
package weblogic.servlet.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.jsp.JspException;

import org.junit.Test;

import weblogic.JspcTest;
import weblogic.boot.FileSource;
import weblogic.boot.Source;
import weblogic.servlet.JSPServlet;
import weblogic.utils.classloaders.ClasspathClassFinder;
import weblogic.utils.compiler.Options;

/**
 * The translator's rules, read off the Java it writes.
 */
public class Jsp2JavaTest {

  final File docroot;
  final Options opts = new Options();

  public Jsp2JavaTest() throws Exception {
    docroot = Files.createTempDirectory("docroot").toFile();
    // The "d" option sends the generated Java to docroot/out.
    opts.setOption("d", new File(docroot, "out").getPath());
  }

  String translate(String path, String text) throws Exception {
    File f = JspcTest.page(docroot, path, text);
    JspContext ctx = new ServletJspContext(new ClasspathClassFinder(docroot.getPath()));
    // The "uri" attribute gives the page path that appears in messages and in the list of sources.
    ctx.setAttribute("uri", path);
    String[] java = new Jsp2Java(opts, ctx).generate(new Source[] {new FileSource(f)});
    return new String(Files.readAllBytes(new File(java[0]).toPath()), "UTF-8");
  }

  void refused(String path, String text, String message) throws Exception {
    try {
      translate(path, text);
      // The AssertionError from fail is not a JspException, so it is not caught; the message it
      // carries is the expected one.
      fail(message);
    } catch (JspException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void escapesInTemplateTextScriptsAndAttributes() throws Exception {
    String java = translate("/e.jsp", "a <\\% b\t\u00e9\n<% String s = \"%\\>\"; %><jsp:include page=\"x\\\".jsp\"/>");
    assertTrue(java, java.contains("out.print(\"a <% b\\011\\u00e9\\n\");\n String s = \"%>\"; \n"));
    // An escaped quote in an attribute stays escaped inside the Java string.
    assertTrue(java, java.contains("dispatch(pageContext, \"x\\\".jsp\", new String[] {}, false);"));
  }

  @Test
  public void pageDirectiveAttributes() throws Exception {
    String java = translate("/p.jsp", "<%@ page import=\"java.util.*, java.net.URL\" isThreadSafe=\"false\" buffer=\"none\""
      + " autoFlush=\"false\" session=\"false\" info=\"about\" errorPage=\"err.jsp\" contentType=\"text/plain\" %>");
    // The import list is split at commas, and each entry becomes its own import.
    assertTrue(java, java.contains("import java.util.*;\nimport java.net.URL;\n"));
    // isThreadSafe="false" makes the page implement SingleThreadModel.
    assertTrue(java, java.contains("extends weblogic.servlet.jsp.JspBase implements SingleThreadModel {"));
    // The arguments carry the error page, session false, buffer none as 0, and autoFlush false.
    assertTrue(java, java.contains("getPageContext(this, request, response, \"err.jsp\", false, 0, false);"));
    assertTrue(java, java.contains("return \"about\";") && java.contains("setContentType(\"text/plain\")"));
    // With session="false" there is no session variable, and a page that is not an error page has
    // no exception variable.
    assertTrue(java, !java.contains("HttpSession session") && !java.contains("Throwable exception"));
    java = translate("/q.jsp", "<%@ page buffer=\"16kb\" isErrorPage=\"true\" extends=\"my.Base\" %>");
    // 16kb becomes 16 × 1024 = 16384 bytes.
    assertTrue(java, java.contains("null, true, 16384, true);") && java.contains("Throwable exception") && java.contains("extends my.Base {"));
    refused("/r.jsp", "x\n<%@ page bogus=\"1\" %>", "/r.jsp:2: unknown page attribute bogus");
    // A buffer size has to end in "kb", so "8k" is refused.
    refused("/r.jsp", "<%@ page buffer=\"8k\" %>", "/r.jsp:1: bad value of page attribute buffer: 8k");
    refused("/r.jsp", "<% x", "/r.jsp:1: no %> after <% x");
  }

  @Test
  public void includesResolveFromThePageOrTheDocumentRoot() throws Exception {
    JspcTest.page(docroot, "sub/near.jsp", "near<%@ include file=\"/top.jsp\" %>");
    JspcTest.page(docroot, "top.jsp", "top");
    String java = translate("/sub/page.jsp", "<%@ include file=\"near.jsp\" %>");
    // A relative include resolves from the including file's directory and one with a leading "/"
    // from the document root; nested includes are inlined where they appear.
    assertTrue(java, java.contains("out.print(\"near\");\nout.print(\"top\");"));
    // The source list names the page and then each included file in the order met.
    assertTrue(java, java.contains("_jspSources = {\"/sub/page.jsp\", \"/sub/near.jsp\", \"/top.jsp\", };"));
    // A missing include is reported at its line, 3, under its resolved path.
    refused("/sub/page.jsp", "\n\n<%@ include file=\"gone.jsp\" %>", "/sub/page.jsp:3: included file /sub/gone.jsp not found");
  }

  @Test
  public void classNamesAreMadeFromTheUri() throws Exception {
    // The prefix "jsp." goes before the path, and "_" goes before each segment; "." becomes _002e,
    // a space becomes _0020 and "_" is doubled, so b_1.jsp becomes _b__1_002ejsp.
    assertEquals("jsp._a_002ejsp", Jsp2Java.className("/a.jsp"));
    assertEquals("jsp._ctx._my_0020dir._b__1_002ejsp", Jsp2Java.className("/ctx/my dir/b_1.jsp"));
    // Backslashes become slashes, doubled separators collapse to one, and "./" segments are
    // dropped.
    assertEquals("C:/web/x/a.jsp", JSPServlet.fixUri("C:\\web\\\\x/./a.jsp"));
  }
}
