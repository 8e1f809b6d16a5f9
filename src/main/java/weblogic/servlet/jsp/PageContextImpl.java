/*
 * Holds the state of one page run. initialize records the servlet, request, response and error
 * page, sets up the response buffer when the page is not included, and fills the page-scope table
 * with the implicit objects. The attribute methods route by scope to that table, the request, the
 * session or the servlet context; the session scope throws when the page has none. pushBody and
 * popBody keep a stack of writers, so that out and the OUT attribute both name the innermost body.
 * release resets the stream, the table and the stack, so initialize must run again before the
 * object is reused.
 */
package weblogic.servlet.jsp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

import weblogic.servlet.internal.ServletContextImpl;
import weblogic.servlet.internal.ServletOutputStreamImpl;

/**
 * The page context of one run of a page: its implicit objects, the attributes of the four
 * scopes, its writer (and the body contents of the tags it is inside), includes, forwards and
 * the error page.
 */
public class PageContextImpl extends PageContext {

  /** The request attribute that hands the exception to the error page. */
  public static final String EXCEPTION_ATTRIBUTE = "javax.servlet.jsp.jspException";

  private Servlet servlet;
  private ServletRequest request;
  private ServletResponse response;
  private String errorPage;
  private HttpSession session;
  private JspWriter out;
  private ServletOutputStreamImpl stream;
  /**
   * The enclosing writers, outermost first; popBody restores the last one.
   */
  private final Vector writers = new Vector();
  /**
   * The page scope, which also holds the implicit objects under PageContext's standard names.
   */
  private final Hashtable attributes = new Hashtable();

  /**
   * A page that is not included sets the response's buffer size and autoFlush to its own;
   * without autoFlush, going over the buffer is an error.
   */
  public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
                         String errorPage, boolean needsSession, int bufferSize, boolean autoFlush)
    throws IOException {
    this.servlet = servlet;
    this.request = request;
    this.response = response;
    this.errorPage = errorPage;
    // An included page is recognised by the include servlet-path request attribute. Both included
    // pages and committed responses leave the buffer alone, because the buffer belongs to the
    // outer page and its size cannot change once output is committed.
    if (request.getAttribute(ServletContextImpl.SERVLET_PATH_INCLUDE) == null && !response.isCommitted()) {
      // A negative size means the default, so -1 becomes 8192.
      response.setBufferSize(bufferSize < 0 ? 8192 : bufferSize);
      stream = (ServletOutputStreamImpl) response.getOutputStream();
      stream.setAutoFlush(autoFlush);
    }
    if (needsSession) session = ((HttpServletRequest) request).getSession(true);
    // The writer receives the size exactly as given, so a -1 passed in here is not replaced by
    // 8192.
    out = new JspWriterImpl(response, bufferSize, autoFlush);
    attributes.put(PAGE, servlet);
    attributes.put(PAGECONTEXT, this);
    attributes.put(REQUEST, request);
    attributes.put(RESPONSE, response);
    attributes.put(CONFIG, servlet.getServletConfig());
    attributes.put(APPLICATION, getServletContext());
    attributes.put(OUT, out);
    // SESSION is set only when needsSession is true; otherwise every session-scope call fails in
    // session().
    if (session != null) attributes.put(SESSION, session);
  }

  public void release() {
    // Set only for a top-level page, so autoFlush is restored on the response stream that
    // initialize changed.
    if (stream != null) stream.setAutoFlush(true);
    stream = null;
    attributes.clear();
    writers.removeAllElements();
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Object getAttribute(String name, int scope) {
    switch (scope) {
      case PAGE_SCOPE: return attributes.get(name);
      case REQUEST_SCOPE: return request.getAttribute(name);
      case SESSION_SCOPE: return session().getAttribute(name);
      case APPLICATION_SCOPE: return getServletContext().getAttribute(name);
      default: throw new IllegalArgumentException("Unknown scope " + scope);
    }
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public void setAttribute(String name, Object value, int scope) {
    switch (scope) {
      case PAGE_SCOPE: attributes.put(name, value); break;
      case REQUEST_SCOPE: request.setAttribute(name, value); break;
      case SESSION_SCOPE: session().setAttribute(name, value); break;
      case APPLICATION_SCOPE: getServletContext().setAttribute(name, value); break;
      default: throw new IllegalArgumentException("Unknown scope " + scope);
    }
  }

  public void removeAttribute(String name, int scope) {
    switch (scope) {
      case PAGE_SCOPE: attributes.remove(name); break;
      case REQUEST_SCOPE: request.removeAttribute(name); break;
      case SESSION_SCOPE: session().removeAttribute(name); break;
      case APPLICATION_SCOPE: getServletContext().removeAttribute(name); break;
      default: throw new IllegalArgumentException("Unknown scope " + scope);
    }
  }

  public void removeAttribute(String name) {
    // This relies on the scope constants PAGE_SCOPE through APPLICATION_SCOPE being consecutive (1
    // to 4). The session scope is skipped when there is no session, so the call does not throw.
    for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
      if (scope != SESSION_SCOPE || session != null) removeAttribute(name, scope);
    }
  }

  /** The innermost scope holding the name, or 0. */
  public int getAttributesScope(String name) {
    for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
      // Scopes are searched inward first: a name held in both request and application scope
      // returns REQUEST_SCOPE.
      if ((scope != SESSION_SCOPE || session != null) && getAttribute(name, scope) != null) return scope;
    }
    return 0;
  }

  public Object findAttribute(String name) {
    int scope = getAttributesScope(name);
    // The scope is found first and then read again, so a null value counts as absent.
    return scope == 0 ? null : getAttribute(name, scope);
  }

  public Enumeration getAttributeNamesInScope(int scope) {
    switch (scope) {
      case PAGE_SCOPE: return attributes.keys();
      case REQUEST_SCOPE: return request.getAttributeNames();
      case SESSION_SCOPE: return session().getAttributeNames();
      case APPLICATION_SCOPE: return getServletContext().getAttributeNames();
      default: throw new IllegalArgumentException("Unknown scope " + scope);
    }
  }

  private HttpSession session() {
    // This gives a clear error instead of a NullPointerException when the page was initialized
    // without a session.
    if (session == null) throw new IllegalStateException("The page has no session");
    return session;
  }

  public JspWriter getOut() {
    return out;
  }

  public BodyContent pushBody() {
    // The current writer is saved before the new body wraps it, so popBody can restore it.
    writers.addElement(out);
    out = new JspWriterImpl(out);
    attributes.put(OUT, out);
    // The cast requires the wrapping JspWriterImpl to be a BodyContent.
    return (BodyContent) out;
  }

  public JspWriter popBody() {
    // Each popBody must match an earlier pushBody; on an empty stack, lastElement throws
    // NoSuchElementException.
    out = (JspWriter) writers.lastElement();
    writers.removeElementAt(writers.size() - 1);
    attributes.put(OUT, out);
    return out;
  }

  public HttpSession getSession() {
    return session;
  }

  public Object getPage() {
    return servlet;
  }

  public ServletRequest getRequest() {
    return request;
  }

  public ServletResponse getResponse() {
    return response;
  }

  public Exception getException() {
    // This is null unless handlePageException stored the exception before forwarding to this page.
    return (Exception) request.getAttribute(EXCEPTION_ATTRIBUTE);
  }

  public ServletConfig getServletConfig() {
    return servlet.getServletConfig();
  }

  public ServletContext getServletContext() {
    return servlet.getServletConfig().getServletContext();
  }

  /** A path without a leading '/' is taken from the page's directory. */
  public void forward(String path) throws ServletException, IOException {
    request.getRequestDispatcher(path).forward(request, response);
  }

  public void include(String path) throws ServletException, IOException {
    request.getRequestDispatcher(path).include(request, response);
  }

  /** Forwards to the error page with the exception; without one, the exception goes on. */
  public void handlePageException(Exception e) throws ServletException, IOException {
    // A committed response can no longer be forwarded, so the exception is rethrown instead.
    if (errorPage != null && !response.isCommitted()) {
      request.setAttribute(EXCEPTION_ATTRIBUTE, e);
      forward(errorPage);
    } else if (e instanceof ServletException) {
      throw (ServletException) e;
    } else if (e instanceof IOException) {
      throw (IOException) e;
    } else if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    } else {
      // Other checked exceptions are wrapped, keeping the original as the cause.
      throw new ServletException(e.toString(), e);
    }
  }
}
