package weblogic.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.boot.Source;
import weblogic.servlet.internal.ServletContextImpl;
import weblogic.servlet.internal.ServletOutputStreamUtil;

/**
 * Serves the files of the context's document root: the default servlet of a context. A path
 * that does not name a file under the document root, or that is under WEB-INF, gets 404.
 */
public class FileServlet extends HttpServlet {

  protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    ServletContextImpl ctx = (ServletContextImpl) getServletContext();
    // an included file is named by the include's URI; its bytes go into the including response
    String uri = (String) req.getAttribute(ServletContextImpl.REQUEST_URI_INCLUDE);
    boolean included = uri != null;
    String path = java.net.URLDecoder.decode(
      (included ? uri : req.getRequestURI()).substring(ctx.getContextPath().length()).replace("+", "%2B"),
      "UTF-8");
    Source source = ctx.getResourceAsSource(path);
    if (source == null && included) throw new FileNotFoundException(uri);
    // a web application's WEB-INF is no part of its public documents (Servlet 2.2, 9.4)
    if (source == null || !included && path.matches("(?is)/*(\\./+)*web-inf(/.*)?")) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    if (!included) {
      long modified = source.lastModified() / 1000 * 1000;
      long since;
      try {
        since = req.getDateHeader("If-Modified-Since");
      } catch (IllegalArgumentException e) {
        since = -1;
      }
      if (since >= 0 && modified <= since) {
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      String type = ctx.getMimeType(path);
      if (type != null) res.setContentType(type);
      res.setDateHeader("Last-Modified", modified);
    }
    InputStream in = source.getInputStream();
    try {
      ServletOutputStreamUtil.writeStream(res.getOutputStream(), in);
    } finally {
      in.close();
    }
  }

  /** A form login forwards a POST to its login or error page, and a POSTed servlet may include a file. */
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    doGet(req, res);
  }
}
