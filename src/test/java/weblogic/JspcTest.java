/*
 * Writes pages under a temporary document root and runs the page compiler on them in a child JVM.
 * It checks the exit status, the .java and .class files produced under the output directory, and
 * the messages printed. page writes one file and creates its directories; jspc starts the compiler
 * with this JVM's class path, in an optional working directory, and waits for it to end. The
 * single test makes four compilation runs in order, all into one output directory.
 */
package weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * weblogic.jspc as its users run it: pages of a document root to Java files and classes.
 */
public class JspcTest {

  /**
   * mkdirs creates any missing directories, such as "sub" for "sub/b.jsp". ISO-8859-1 writes each
   * character up to U+00FF as a single byte.
   */
  public static File page(File docroot, String path, String text) throws Exception {
    File f = new File(docroot, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    return f;
  }

  /**
   * A null dir keeps this JVM's working directory. The second run passes the document root
   * instead, so the relative page name "a.jsp" resolves there.
   */
  public static JavaProcess jspc(File dir, String... args) throws Exception {
    String[] cmd = new String[args.length + 3];
    cmd[0] = "-cp";
    cmd[1] = JavaProcess.CLASSPATH;
    cmd[2] = "weblogic.jspc";
    System.arraycopy(args, 0, cmd, 3, args.length);
    JavaProcess p = new JavaProcess(dir, cmd);
    p.waitFor();
    return p;
  }

  @Test
  public void compilesEachPageOrStopsAtTheFirstError() throws Exception {
    File root = Files.createTempDirectory("jspc").toFile();
    File docroot = new File(root, "docroot"), out = new File(root, "out");
    page(docroot, "a.jsp", "<%= 1 + 1 %>");
    page(docroot, "sub/b.jsp", "<%@ include file=\"../inc.jsp\" %>");
    page(docroot, "inc.jsp", "included");
    JavaProcess p = jspc(null, "-verbose", "-d", out.getPath(), "-docroot", docroot.getPath(),
                         docroot + "/a.jsp", docroot + "/sub/b.jsp");
    assertEquals(p.output(), 0, p.waitFor());
    // The "[jspc] parsing" line appears because this run is -verbose. b.jsp includes "../inc.jsp",
    // so b's class being produced shows that the include one directory up was resolved.
    assertTrue(p.output(), p.output().contains("[jspc] parsing " + docroot + "/sub/b.jsp:"));
    // In the generated names the '.' of ".jsp" becomes "_002e", and each directory gains a leading
    // '_', so "sub" becomes "_sub".
    assertTrue(new File(out, "jsp/_a_002ejsp.java").isFile());
    assertTrue(new File(out, "jsp/_a_002ejsp.class").isFile());
    assertTrue(new File(out, "jsp/_sub/_b_002ejsp.class").isFile());

    // from the document root, the default "-docroot ." puts the context path before "/a.jsp"
    p = jspc(docroot, "-d", out.getPath(), "-contextPath", "/ctx", "a.jsp");
    assertEquals(p.output(), 0, p.waitFor());
    assertTrue(new File(out, "jsp/_ctx/_a_002ejsp.class").isFile());

    // Assigning a String to an int makes the page fail to compile. bad.jsp is named before a.jsp,
    // and the run is expected to exit with 1 and report the compiler's "incompatible types".
    page(docroot, "bad.jsp", "<% int x = \"s\"; %>");
    p = jspc(null, "-d", out.getPath(), "-docroot", docroot.getPath(), docroot + "/bad.jsp", docroot + "/a.jsp");
    assertEquals(p.output(), 1, p.waitFor());
    assertTrue(p.output(), p.output().contains("compilation of jsp file " + docroot + "/bad.jsp"));
    assertTrue(p.output(), p.output().contains("incompatible types"));

    // The page lies outside the document root, so it is refused with a FileNotFoundException, and
    // no "[jspc]" line may appear in the output.
    p = jspc(null, "-d", out.getPath(), "-docroot", docroot.getPath(), root + "/elsewhere.jsp");
    assertEquals(p.output(), 1, p.waitFor());
    assertTrue(p.output(), p.output().contains("FileNotFoundException: ERROR: Source file\n" + root + "/elsewhere.jsp\ncan not be found in the docroot"));
    assertFalse(p.output().contains("[jspc]"));
  }
}
