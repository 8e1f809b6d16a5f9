package weblogic.servlet.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import weblogic.socket.MuxableSocketHTTP;
import weblogic.t3.srvr.HttpServer;
import weblogic.t3.srvr.httplog.LogManagerHttp;

/**
 * The servlet contexts of the server, by context path, and the path of each request through
 * them: parse it, find its context, have the context serve it, finish and log the response.
 */
public class ServletContextManager {

  private final Hashtable contexts = new Hashtable();  // context path to ServletContextImpl
  private ServletContextImpl defaultContext;

  public synchronized void addContext(ServletContextImpl ctx) {
    contexts.put(ctx.getContextPath(), ctx);
    if (ctx.isDefaultContext()) defaultContext = ctx;
  }

  /** The context of that context path ("" for the default context), or null. */
  public ServletContextImpl getContext(String contextPath) {
    return (ServletContextImpl) contexts.get(contextPath);
  }

  public Enumeration getContexts() {
    return contexts.elements();
  }

  /** The context whose path is the longest to lead the URI; else the default context. */
  public static ServletContext resolveRequestByURI(String uri) {
    ServletContextManager m = HttpServer.getServletContextManager();
    ServletContextImpl best = m.defaultContext;
    int bestLength = 0;
    for (Enumeration e = m.contexts.elements(); e.hasMoreElements(); ) {
      ServletContextImpl ctx = (ServletContextImpl) e.nextElement();
      String path = ctx.getContextPath();
      if (path.length() > bestLength && uri.startsWith(path)
          && (uri.length() == path.length() || uri.charAt(path.length()) == '/')) {
        best = ctx;
        bestLength = path.length();
      }
    }
    return best;
  }

  /**
   * Serves the request whose headers the connection holds. Returns CONTINUE when the connection
   * stays open for another request, CLOSE otherwise.
   */
  public int invokeServlet(MuxableSocketHTTP s) throws IOException, ServletException {
    ServletOutputStreamImpl sos = s.getServletOutputStream();
    ServletRequestImpl req = new ServletRequestImpl(s.getSocket());
    ServletResponseImpl res = new ServletResponseImpl(req, sos, s.getSocket());
    sos.setImpl(res);
    String firstLine = s.parseHttpHeaders(req);
    if (firstLine == null || !req.parseFirstLine(firstLine)) {
      req.setContext(defaultContext, res);
      try {
        res.sendError(ServletResponseImpl.SC_BAD_REQUEST);
        res.finish();
      } finally {
        s.blowChunks();
        LogManagerHttp.getLogManager().log(req, res);
      }
      return MuxableSocketHTTP.CLOSE;
    }
    int len = req.getContentLength();
    if (len > 0) req.setInputStream(new ServletInputStreamImpl(s.getPostInputStream(len)));
    String connection = req.getHeader("Connection");
    res.clientKeepAlive = "HTTP/1.1".equals(req.getProtocol())
      ? !"close".equalsIgnoreCase(connection) : "Keep-Alive".equalsIgnoreCase(connection);
    ServletContextImpl ctx = (ServletContextImpl) resolveRequestByURI(req.getRequestURI());
    req.setContext(ctx, res);
    try {
      ctx.invokeServlet(req, res);
      res.finish();
      // what the servlet left of the body must not be taken for the next request
      if (len > 0) {
        InputStream body = req.getInputStream();
        while (body.read(new byte[4096]) >= 0) ;
      }
    } finally {
      s.blowChunks();
      LogManagerHttp.getLogManager().log(req, res);
    }
    return res.hasKeepAlive() ? MuxableSocketHTTP.CONTINUE : MuxableSocketHTTP.CLOSE;
  }
}
