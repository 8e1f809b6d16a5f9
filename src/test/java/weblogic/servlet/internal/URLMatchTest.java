/*
 * Builds a ServletContextImpl directly, with no server, registers servlets and patterns on it, and
 * then resolves URIs through resolve(), which parses a request line and asks the context for a
 * servlet. Each check compares the matched servlet's name and the servlet path the request
 * received.
 */
package weblogic.servlet.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * How a servlet context maps a request URI to a servlet: exact, longest prefix, extension, then
 * the default servlet.
 */
public class URLMatchTest {

  /**
   * The request has no socket. It only parses the first line to get its URI. The result is the
   * name of the matching stub (or null when there is none) followed by the servlet path.
   */
  static String[] resolve(ServletContextImpl ctx, String uri) {
    ServletRequestImpl req = new ServletRequestImpl(null);
    req.parseFirstLine("GET " + uri + " HTTP/1.0");
    ServletStubImpl stub = ctx.resolveRequest(req);
    return new String[] {stub == null ? null : stub.getName(), req.getServletPath()};
  }

  @Test
  public void exactThenPrefixThenExtensionThenDefault() {
    ServletContextImpl ctx = new ServletContextImpl("General", false, -1, null);
    ctx.registerServletDefinition("exact", "E", null);
    ctx.registerServletMap("exact", "/a/b");
    ctx.registerServletDefinition("prefix", "P", null);
    ctx.registerServletMap("prefix", "/a/*");
    ctx.registerServletDefinition("longer", "L", null);
    ctx.registerServletMap("longer", "/a/b/c/*");
    ctx.registerServlet("*.jsp", "J", null);
    ctx.registerServlet("file", "F", null);
    ctx.setDefaultServletName("file");
    assertEquals("exact /a/b", String.join(" ", resolve(ctx, "/a/b")));
    assertEquals("longer /a/b/c", String.join(" ", resolve(ctx, "/a/b/c/d.jsp")));
    // A prefix match beats an extension match.
    assertEquals("prefix /a", String.join(" ", resolve(ctx, "/a/x.jsp")));
    // With an extension match, the servlet path is the whole URI.
    assertEquals("*.jsp /x/y.jsp", String.join(" ", resolve(ctx, "/x/y.jsp")));
    // When nothing matches, the default servlet serves the URI with servlet path "/".
    assertEquals("file /", String.join(" ", resolve(ctx, "/x/y.txt")));
    // /file/z resolves to the servlet registered as "file", with /file as its servlet path.
    assertEquals("file /file", String.join(" ", resolve(ctx, "/file/z")));
  }

  @Test
  public void extensionsAreLoweredUnlessCaseSensitive() {
    ServletContextImpl ctx = new ServletContextImpl("General", false, -1, null);
    ctx.registerServlet("*.jsp", "J", null);
    // By default /A.JSP still matches *.jsp.
    assertEquals("*.jsp", resolve(ctx, "/A.JSP")[0]);
    ctx.addInitParameter("weblogic.httpd.servlet.extensionCaseSensitive", "true");
    // Once extensions are case sensitive nothing matches, and with no default servlet set the name
    // is null.
    assertNull(resolve(ctx, "/A.JSP")[0]);
  }
}
