package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

/**
 * Includes or forwards to a path of a context (the path below the context, with an optional
 * query), or to a servlet by its name.
 */
public class RequestDispatcherImpl implements RequestDispatcher {

  private static final String[] INCLUDE_ATTRIBUTES = {
    ServletContextImpl.REQUEST_URI_INCLUDE, ServletContextImpl.CONTEXT_PATH_INCLUDE,
    ServletContextImpl.SERVLET_PATH_INCLUDE, ServletContextImpl.PATH_INFO_INCLUDE,
    ServletContextImpl.QUERY_STRING_INCLUDE
  };

  private final ServletContextImpl context;
  private final ServletStubImpl stub;
  private final String path;
  private final String query;

  public RequestDispatcherImpl(String path, ServletContextImpl context) {
    this.context = context;
    this.stub = null;
    int q = path.indexOf('?');
    this.path = q < 0 ? path : path.substring(0, q);
    this.query = q < 0 ? null : path.substring(q + 1);
  }

  public RequestDispatcherImpl(ServletStubImpl stub, ServletContextImpl context) {
    this.context = context;
    this.stub = stub;
    this.path = null;
    this.query = null;
  }

  /**
   * Runs the target as part of the current response. While it runs, the request carries the
   * javax.servlet.include.* attributes of the included path.
   */
  public void include(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
    ServletRequestImpl req = (ServletRequestImpl) request;
    Object[] saved = new Object[INCLUDE_ATTRIBUTES.length];
    for (int i = 0; i < saved.length; i++) saved[i] = req.getAttribute(INCLUDE_ATTRIBUTES[i]);
    try {
      ServletStubImpl target = stub;
      if (target == null) {
        req.setAttribute(ServletContextImpl.REQUEST_URI_INCLUDE, context.getContextPath() + path);
        req.setAttribute(ServletContextImpl.CONTEXT_PATH_INCLUDE, context.getContextPath());
        req.setAttribute(ServletContextImpl.QUERY_STRING_INCLUDE, query);
        target = context.resolveRequest(req, false);
        String servletPath = (String) req.getAttribute(ServletContextImpl.SERVLET_PATH_INCLUDE);
        if (servletPath != null && path.startsWith(servletPath) && path.length() > servletPath.length()
            && !servletPath.equals("/")) {
          req.setAttribute(ServletContextImpl.PATH_INFO_INCLUDE, path.substring(servletPath.length()));
        }
      }
      if (target == null) throw new ServletException("No servlet to include for " + path);
      invoke(target, req, (ServletResponseImpl) response);
    } finally {
      for (int i = 0; i < saved.length; i++) req.setAttribute(INCLUDE_ATTRIBUTES[i], saved[i]);
    }
  }

  /**
   * Hands the request to the target, which makes the whole response; what was buffered so far
   * is dropped. A committed response cannot be forwarded.
   */
  public void forward(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
    ServletRequestImpl req = (ServletRequestImpl) request;
    ServletResponseImpl res = (ServletResponseImpl) response;
    if (res.isCommitted()) throw new IllegalStateException("Cannot forward a committed response");
    ((ServletOutputStreamImpl) res.getOutputStream()).clearBuffer();
    ServletStubImpl target = stub;
    if (target == null) {
      req.setRequestURI(context.getContextPath() + path, query);
      req.setContext(context, res);
      target = context.resolveRequest(req, true);
      if (req.doWeSendRedirect()) {
        res.sendRedirect(req.getRedirectURI());
        return;
      }
    }
    if (target == null) {
      res.sendError(ServletResponseImpl.SC_NOT_FOUND);
      return;
    }
    invoke(target, req, res);
  }

  /** The target's unavailability is a failure of the dispatching servlet, which stays available. */
  private static void invoke(ServletStubImpl target, ServletRequestImpl req, ServletResponseImpl res)
    throws ServletException, IOException {
    try {
      target.invokeServlet(req, res);
    } catch (UnavailableException e) {
      throw new ServletException(target + " is unavailable", e);
    }
  }
}
