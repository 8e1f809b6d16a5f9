/*
 * Servlets and one connection filter that the HTTP tests register by class name in the server
 * settings. Each writes, logs or throws what a test checks. Echo reports the request or fails on
 * demand, Events logs access-log events, RefuseFilter turns away one address, Counter keeps a
 * count in the session, and Context drives the ServletContext API. The only state they share sits
 * in the session, in context attributes and in the servlet context log.
 */
package weblogic.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Servlets the HTTP tests register in the server's settings.
 */
public class TestServlets {

  /** Echoes the request; ?length=N states a content length first; ?throw=servlet|unavailable|notfound|runtime throws. */
  public static class Echo extends HttpServlet {
    /**
     * A stated length is set before the throw checks, so it is already on the response when the
     * servlet fails. A "size" parameter writes that many 'x' bytes and returns with no content
     * type; for example ?size=3 gives "xxx". Otherwise the request is written out line by line. A
     * length or size that is not a number throws NumberFormatException.
     */
    protected void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
      if (req.getParameter("length") != null) res.setContentLength(Integer.parseInt(req.getParameter("length")));
      String t = req.getParameter("throw");
      if ("servlet".equals(t)) throw new ServletException("asked to fail");
      // The second argument is the number of seconds the servlet says it is unavailable.
      if ("unavailable".equals(t)) throw new UnavailableException("asked to be unavailable", 1);
      if ("notfound".equals(t)) throw new FileNotFoundException("asked for nothing");
      if ("runtime".equals(t)) throw new IllegalStateException("asked to break");
      if (req.getParameter("size") != null) {
        byte[] b = new byte[Integer.parseInt(req.getParameter("size"))];
        java.util.Arrays.fill(b, (byte) 'x');
        res.getOutputStream().write(b);
        return;
      }
      res.setContentType("text/plain");
      res.setHeader("X-Echo", req.getMethod());
      PrintWriter out = res.getWriter();
      out.println("method=" + req.getMethod());
      out.println("servletPath=" + req.getServletPath());
      out.println("pathInfo=" + req.getPathInfo());
      out.println("query=" + req.getQueryString());
      for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {
        String name = (String) e.nextElement();
        // Repeated parameters are joined with commas, so ?a=1&a=2 prints "param a=1,2".
        out.println("param " + name + "=" + String.join(",", req.getParameterValues(name)));
      }
      out.println("user=" + req.getRemoteUser());
      out.println("init=" + getInitParameter("greeting"));
    }
  }

  /** Logs the access log's events, which it listens for from its start. */
  public static class Events extends HttpServlet {
    public void init() {
      // The listener is added in init, so it logs only the events that come after the servlet
      // starts; each line carries the event's REQUEST and STATUS parameters.
      weblogic.t3.srvr.T3Srvr.getT3Srvr().getT3Services().events().addListener("WEBLOGIC.LOG.HTTPD",
        (topic, params) -> getServletContext().log("event " + topic + " " + params.getParam("REQUEST")
                                                   + " " + params.getParam("STATUS")));
    }
  }

  /** Refuses the connections that come from 127.0.0.2. */
  public static class RefuseFilter implements weblogic.security.net.ConnectionFilter {
    public void accept(weblogic.security.net.ConnectionEvent evt) throws weblogic.security.net.FilterException {
      // Any other address returns without throwing.
      if (evt.getRemoteAddress().getHostAddress().equals("127.0.0.2")) {
        throw new weblogic.security.net.FilterException("refused " + evt);
      }
    }
  }

  /** Counts the requests of a session; ?invalidate ends it, ?month gives it 30 days. */
  public static class Counter extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
      // The session is created on the first request if there is none.
      HttpSession s = req.getSession(true);
      // 2592000 seconds is 30 × 24 × 3600, that is 30 days.
      if (req.getParameter("month") != null) s.setMaxInactiveInterval(2592000);
      // Invalidation comes before counting and returns, so that request neither counts nor prints
      // a count.
      if (req.getParameter("invalidate") != null) {
        s.invalidate();
        res.getWriter().print("invalidated");
        return;
      }
      Integer n = (Integer) s.getAttribute("count");
      // The count starts at 1 in a new session, so the third request of a session prints count=3.
      n = new Integer(n == null ? 1 : n.intValue() + 1);
      s.setAttribute("count", n);
      // One Unbound is bound per session; when the session invalidates or expires it unbinds the
      // Unbound, which then logs.
      if (s.getAttribute("listener") == null) s.setAttribute("listener", new Unbound(getServletContext()));
      res.getWriter().print("count=" + n);
    }
  }

  /** Logs when its session lets it go. */
  static class Unbound implements HttpSessionBindingListener {
    private final ServletContext ctx;

    Unbound(ServletContext ctx) {
      this.ctx = ctx;
    }

    public void valueBound(HttpSessionBindingEvent e) {
    }

    public void valueUnbound(HttpSessionBindingEvent e) {
      // The logged name is the attribute it was bound under, "listener".
      ctx.log("valueUnbound " + e.getName() + " of session " + e.getSession().getId());
    }
  }

  /** Uses the ServletContext API: ?op=attribute|init|realpath|resource|mime|include|forward. */
  public static class Context extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
      ServletContext ctx = getServletContext();
      String op = req.getParameter("op");
      // The forward is handled first and returns, so this servlet writes nothing of its own into a
      // forwarded response.
      if ("forward".equals(op)) {
        ctx.getRequestDispatcher("/echo/forwarded?from=context").forward(req, res);
        return;
      }
      PrintWriter out = res.getWriter();
      if ("attribute".equals(op)) {
        // The attribute is set and then removed, so the lines print yes and then null.
        ctx.setAttribute("seen", "yes");
        out.println("attribute=" + ctx.getAttribute("seen"));
        ctx.removeAttribute("seen");
        out.println("removed=" + ctx.getAttribute("seen"));
      } else if ("init".equals(op)) {
        out.println("docroot=" + ctx.getInitParameter("weblogic.httpd.documentRoot"));
      } else if ("realpath".equals(op)) {
        out.println("realpath=" + ctx.getRealPath("/index.html"));
      } else if ("resource".equals(op)) {
        InputStream in = ctx.getResourceAsStream("/index.html");
        // The resource is decoded as ISO-8859-1 and trimmed before it is printed.
        out.println("resource=" + new String(in.readAllBytes(), "ISO-8859-1").trim());
        in.close();
      } else if ("mime".equals(op)) {
        // One known extension and one unknown one show the two outcomes of the lookup.
        out.println("mime=" + ctx.getMimeType("a.html") + "," + ctx.getMimeType("b.unknown"));
      } else if ("include".equals(op)) {
        out.println("before");
        // Echo's output lands between "before" and "after", and Echo sees the query x=1. An
        // unknown or missing op writes nothing.
        ctx.getRequestDispatcher("/echo/included?x=1").include(req, res);
        out.println("after");
      }
    }
  }
}
