package weblogic.servlet.internal;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

import weblogic.jndi.factories.java.javaURLContextFactory;

/**
 * A registered servlet: its class, made and initialized on first use through the context's class
 * loader (again when that loader has reloaded the class), and its configuration.
 */
public class ServletStubImpl implements ServletConfig {

  /** The access control list of servlet NAME is "weblogic.servlet.NAME". */
  public static final String ACL_PREFIX = "weblogic.servlet.";

  private final String name;
  private final String className;
  private final ServletContextImpl context;
  private final Hashtable initParams = new Hashtable();
  private Servlet servlet;
  /** 0 while available; -1 for good; otherwise the time it is available again. */
  private long unavailableUntil;

  /** The init arguments are "name=value" pairs separated by commas. */
  public ServletStubImpl(String name, String className, String initArgs, ServletContextImpl context) {
    this(name, className, (Dictionary) null, context);
    if (initArgs != null) {
      for (StringTokenizer st = new StringTokenizer(initArgs, ","); st.hasMoreTokens(); ) {
        String pair = st.nextToken();
        int eq = pair.indexOf('=');
        if (eq > 0) initParams.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      }
    }
  }

  public ServletStubImpl(String name, String className, Dictionary init, ServletContextImpl context) {
    this.name = name;
    this.className = className;
    this.context = context;
    for (Enumeration e = init == null ? null : init.keys(); e != null && e.hasMoreElements(); ) {
      Object key = e.nextElement();
      initParams.put(key, init.get(key));
    }
  }

  public String getName() {
    return name;
  }

  public String getAclName() {
    return ACL_PREFIX + name;
  }

  /** Makes and initializes the servlet, unless its current class already has one. */
  public synchronized void prepareServlet() throws ServletException, IOException {
    Class c;
    try {
      c = context.loadClass(className);
    } catch (ClassNotFoundException e) {
      throw new UnavailableException("Servlet class " + className + " not found");
    }
    if (servlet != null && servlet.getClass() == c) return;
    destroyServlet();
    Servlet s;
    try {
      s = (Servlet) c.newInstance();
    } catch (Exception e) {
      throw new ServletException("Cannot make servlet " + name + " of " + className + ": " + e);
    }
    ClassLoader caller = enter();
    try {
      s.init(this);
    } finally {
      leave(caller);
    }
    servlet = s;
  }

  /**
   * The servlet runs with its context's class loader and its context's java: names; returns the
   * thread's class loader before.
   */
  private ClassLoader enter() {
    ClassLoader caller = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(context.getServletClassLoader());
    javaURLContextFactory.pushContext(context.getEnvironmentContext());
    return caller;
  }

  private static void leave(ClassLoader caller) {
    javaURLContextFactory.popContext();
    Thread.currentThread().setContextClassLoader(caller);
  }

  public void invokeServlet(ServletRequestImpl req, ServletResponseImpl res)
    throws ServletException, IOException {
    if (!isAvailable()) throw new UnavailableException("Servlet " + name + " is unavailable");
    Servlet s;
    ClassLoader caller = enter();
    try {
      prepareServlet();
      s = servlet;
      if (s instanceof SingleThreadModel) {
        synchronized (s) {
          s.service(req, res);
        }
      } else {
        s.service(req, res);
      }
    } catch (UnavailableException ue) {
      synchronized (this) {
        unavailableUntil = ue.isPermanent() ? -1
          : System.currentTimeMillis() + 1000L * Math.max(ue.getUnavailableSeconds(), 0);
      }
      throw ue;
    } finally {
      leave(caller);
    }
  }

  /** Whether the servlet may be asked now; a timed unavailability ends by itself. */
  public synchronized boolean isAvailable() {
    if (unavailableUntil > 0 && System.currentTimeMillis() >= unavailableUntil) unavailableUntil = 0;
    return unavailableUntil == 0;
  }

  public synchronized void destroyServlet() {
    if (servlet != null) {
      Servlet s = servlet;
      servlet = null;
      s.destroy();
    }
  }

  // ServletConfig

  public String getServletName() {
    return name;
  }

  public String getInitParameter(String param) {
    return (String) initParams.get(param);
  }

  public Enumeration getInitParameterNames() {
    return initParams.keys();
  }

  public ServletContext getServletContext() {
    return context;
  }

  public String toString() {
    return "Servlet " + name + " (" + className + ")";
  }
}
