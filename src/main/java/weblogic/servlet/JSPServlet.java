package weblogic.servlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import weblogic.servlet.internal.ServletContextImpl;
import weblogic.servlet.jsp.Precompiler;

/**
 * Serves JSP pages: the page of the request's servlet path (or of an include's) is translated
 * and compiled on its first request and again when it has changed, then runs as a servlet. A page
 * that cannot be made answers 500 with the reason; a missing page, 404. An included page that is
 * missing or cannot be made throws to the includer instead, as an included file does.
 *
 * Init arguments: workingDir (where the pages are made; default the context's temporary
 * directory), keepgenerated (keep the Java files, default false), compileCommand (a Java compiler
 * to run; default the one in this virtual machine), verbose (log what is done), pageCheckSeconds
 * (how often a page is checked for changes: 0 on every request, the default; -1 never).
 */
public class JSPServlet extends HttpServlet {

  private Precompiler precompiler;
  private long checkMillis;
  private final Hashtable pages = new Hashtable();  // path to Page

  private static final class Page {
    Servlet servlet;
    long checked;
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    String dir = getInitParameter("workingDir");
    String secs = getInitParameter("pageCheckSeconds");
    checkMillis = 1000L * (secs == null ? 0 : Integer.parseInt(secs.trim()));
    precompiler = new Precompiler((ServletContextImpl) getServletContext(), null,
      dir == null ? null : new File(dir), getInitParameter("compileCommand"),
      "true".equalsIgnoreCase(getInitParameter("keepgenerated")), "true".equalsIgnoreCase(getInitParameter("verbose")));
  }

  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String path = (String) req.getAttribute(ServletContextImpl.SERVLET_PATH_INCLUDE);
    Servlet page;
    try {
      page = getPage(path != null ? path : req.getServletPath());
    } catch (FileNotFoundException e) {
      if (path != null) throw e;
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    } catch (JspException e) {
      log(e.getMessage());
      if (path != null) throw new ServletException(e.getMessage(), e);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<pre>" + e.getMessage()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>");
      return;
    } catch (ServletException | IOException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ServletException(e.toString(), e);
    }
    if (page instanceof SingleThreadModel) {
      synchronized (page) {
        page.service(req, res);
      }
    } else {
      page.service(req, res);
    }
  }

  /** The page's servlet, made anew when its class has changed. */
  private Servlet getPage(String path) throws Exception {
    Page p;
    synchronized (pages) {
      p = (Page) pages.get(path);
      if (p == null) pages.put(path, p = new Page());
    }
    synchronized (p) {
      long now = System.currentTimeMillis();
      if (p.servlet != null && (checkMillis < 0 || now - p.checked < checkMillis)) return p.servlet;
      p.checked = now;
      Class c = precompiler.getPageClass(path, p.servlet == null ? null : p.servlet.getClass());
      if (p.servlet == null || p.servlet.getClass() != c) {
        Servlet s = (Servlet) c.newInstance();
        s.init(getServletConfig());
        if (p.servlet != null) p.servlet.destroy();
        p.servlet = s;
      }
      return p.servlet;
    }
  }

  public void destroy() {
    synchronized (pages) {
      for (java.util.Enumeration e = pages.elements(); e.hasMoreElements(); ) {
        Page p = (Page) e.nextElement();
        if (p.servlet != null) p.servlet.destroy();
      }
      pages.clear();
    }
  }

  /**
   * A path with '/' for '\', no doubled '/' and no "/./"; jspc builds page URIs from it.
   */
  public static String fixUri(String uri) {
    uri = uri.replace('\\', '/');
    for (int i; (i = uri.indexOf("//")) >= 0; ) uri = uri.substring(0, i) + uri.substring(i + 1);
    for (int i; (i = uri.indexOf("/./")) >= 0; ) uri = uri.substring(0, i) + uri.substring(i + 2);
    return uri;
  }
}
