/*
 * Picks its response by the op parameter. fail throws; real prints the translated path; include
 * wraps the included /notes.txt in brackets; env prints two JNDI entries. Any other value prints a
 * '|'-separated line of what the request and servlet context show. Dispatch and naming exceptions
 * are rethrown wrapped in IOException.
 */
package app;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The servlet of WebAppJobsTest's web application: ?op=fail|include|env|real (the path info's real path), else what it sees. */
public class Show extends javax.servlet.http.HttpServlet {
  protected void service(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException {
    String op = q.getParameter("op");
    java.io.PrintWriter out = r.getWriter();
    try {
      if ("fail".equals(op)) throw new IllegalStateException();
      if ("real".equals(op)) {
        out.print(q.getPathTranslated());
        return;
      }
      if ("include".equals(op)) {
        out.print('[');
        // Flushed so '[' is written ahead of the included text.
        out.flush();
        getServletContext().getRequestDispatcher("/notes.txt").include(q, r);
        out.print(']');
        return;
      }
      javax.naming.Context c = new javax.naming.InitialContext();
      // count is looked up only for env; n stays null otherwise and is read only in the env
      // branch, which prints greeting, then count's class name and value.
      Object n = "env".equals(op) ? c.lookup("java:comp/env/count") : null;
      // The fields, in order: servlet path, init colour, context owner, remote user, the manager
      // and clerk roles, method, item, the dispatcher named "nope", and auth type.
      out.print("env".equals(op) ? c.lookup("java:comp/env/greeting") + " " + n.getClass().getName() + " " + n
                : q.getServletPath() + '|' + getInitParameter("colour") + '|' + getServletContext().getInitParameter("owner")
                  + '|' + q.getRemoteUser() + '|' + q.isUserInRole("manager") + '|' + q.isUserInRole("clerk") + '|'
                  + q.getMethod() + '|' + q.getParameter("item") + '|' + getServletContext().getNamedDispatcher("nope") + '|' + q.getAuthType());
    } catch (javax.servlet.ServletException | javax.naming.NamingException e) {
      throw new java.io.IOException(e);
    }
  }
}
