package weblogic.t3.srvr;

import java.io.File;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import weblogic.common.internal.LogOutputStream;
import weblogic.kernel.Kernel;
import weblogic.security.acl.PermissionImpl;
import weblogic.security.acl.Realm;
import weblogic.security.acl.User;
import weblogic.security.acl.internal.AuthenticatedUser;
import weblogic.servlet.internal.ServletContextImpl;
import weblogic.servlet.internal.ServletContextManager;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.internal.dd.WebAppDescriptor;
import weblogic.servlet.internal.session.RSID;
import weblogic.servlet.internal.session.SessionContext;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.StringProperty;
import weblogic.t3.srvr.httplog.LogManagerHttp;

/**
 * The HTTP server: its settings, the default servlet context made from them, and the users
 * logged in by session.
 *
 * <pre>
 * weblogic.httpd.documentRoot=DIR                     the default context's files (public_html)
 * weblogic.httpd.register.NAME=CLASS                  a servlet, mapped to /NAME/* or to the
 *                                                     pattern NAME (*.ext) when it has a '*'
 * weblogic.httpd.initArgs.NAME=k=v,k2=v2              its init arguments
 * weblogic.httpd.loadSequence.NAME=N                  made at start, in ascending order
 * weblogic.httpd.defaultServlet=NAME                  serves what no mapping takes
 * weblogic.httpd.mimeType.TYPE=ext,ext                MIME types
 * weblogic.httpd.indexFiles=index.html,index.htm      a directory's index files
 * weblogic.httpd.webApp.NAME=PATH                     a web application (directory or .war) at /NAME
 * </pre>
 */
public final class HttpServer {

  public static final String SERVER_INFO = "Application Server " + Kernel.releaseVersion();

  /** Stands for any user, logged in or not. */
  public static final User everyone = new User("everyone", null);

  /** The permission to call a servlet. */
  public static final Permission execute = new PermissionImpl("execute");

  public static final BooleanProperty verboseProp = new BooleanProperty(
    "weblogic.httpd.verbose", "Logs what the HTTP server does", false);
  public static final IntegerProperty httpTimeoutPropSecs = new IntegerProperty(
    "weblogic.httpd.keepAliveSecs", "Seconds a kept-alive connection may wait for its next request",
    30, 0, 3600);
  public static final BooleanProperty keepAliveProp = new BooleanProperty(
    "weblogic.httpd.keepAlive.enable", "Keeps connections open between requests", true);
  public static final IntegerProperty maxHttpHeaderSize = new IntegerProperty(
    "weblogic.httpd.maxHttpHeaderSize", "Largest number of bytes a request's headers may take",
    8192, 256, Integer.MAX_VALUE);
  /** The output stream's write size, which it does not use; not a setting. */
  public static final IntegerProperty writeChunkBytes = new IntegerProperty(
    "weblogic.httpd.writeChunkBytes", "Bytes written to a connection at a time", 4096, 1,
    Integer.MAX_VALUE);
  public static final BooleanProperty unknownMimeTypeIsDefault = new BooleanProperty(
    "weblogic.httpd.unknownMimeTypeIsDefault", "Gives files of unknown types the default MIME type",
    true);
  public static final StringProperty defaultMimeTypeProp = new StringProperty(
    "weblogic.httpd.defaultMimeType", "MIME type of files of unknown types", "text/plain");
  /** Replicated sessions (persistentStoreType replicated) in a cluster. */
  public static final BooleanProperty httpClusteringProp = new BooleanProperty(
    "weblogic.httpd.clustering.enable", "Replicates sessions in the cluster", false);
  /** Session ids without the server's id, for WAP clients; not a setting yet. */
  public static final BooleanProperty wapEnabledProp = new BooleanProperty(
    "weblogic.httpd.wap.enable", "Leaves the server's id out of session ids", false);

  private static final String HTTPD = "weblogic.httpd.";
  /** A web application's default servlet, unless its web.xml maps one to "/". */
  private static final String FILE_SERVLET = "FileServlet";

  private static ServletContextManager contextManager;
  private static ServletContextImpl defaultContext;

  private final LogOutputStream log = new LogOutputStream("HTTP");
  private final Hashtable authUsers = new Hashtable();     // session id to AuthenticatedUser
  private final Hashtable registrations = new Hashtable(); // session id to context paths

  static void declareProperties(Config config) throws ConfigurationException {
    config.addProperty(verboseProp);
    config.addProperty(httpTimeoutPropSecs);
    config.addProperty(keepAliveProp);
    config.addProperty(maxHttpHeaderSize);
    config.addProperty(unknownMimeTypeIsDefault);
    config.addProperty(defaultMimeTypeProp);
    config.addProperty(httpClusteringProp);
    LogManagerHttp.declareProperties(config);
    SessionContext.declareProperties(config);
  }

  /** Makes the default context from the settings, with its servlets, and opens the access log. */
  HttpServer(Config config) {
    contextManager = new ServletContextManager();
    ServletContextImpl ctx = new ServletContextImpl(
      ServletContextImpl.DEFAULT_SERVLET_CONTEXT_NAME, verboseProp.getValue(), -1, null);
    if (config.getValue(HTTPD + "documentRoot") == null) ctx.addInitParameter(HTTPD + "documentRoot", "public_html");
    ctx.setIndexFiles(config.getValue(HTTPD + "indexFiles", "index.html,index.htm"));
    ctx.setAuthRealmName(Realm.getRealm("weblogic").getName());
    for (Enumeration e = config.names(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      if (!name.startsWith(HTTPD)) continue;
      String value = config.getValue(name);
      ctx.addInitParameter(name, value);
      if (name.startsWith(HTTPD + "mimeType.")) {
        for (StringTokenizer st = new StringTokenizer(value, ", "); st.hasMoreTokens(); ) {
          ctx.addMimeMapping(st.nextToken(), name.substring((HTTPD + "mimeType.").length()));
        }
      } else if (name.startsWith(HTTPD + "register.")) {
        String servlet = name.substring((HTTPD + "register.").length());
        ctx.registerServlet(servlet, value.trim(), config.getValue(HTTPD + "initArgs." + servlet));
        String sequence = config.getValue(HTTPD + "loadSequence." + servlet);
        if (sequence != null) ctx.registerServletLoadSequence(servlet, Integer.parseInt(sequence.trim()));
      }
    }
    ctx.registerServlet("HTTPClnt", "weblogic.rjvm.TunnelServlet", null); // JVM connections over HTTP
    contextManager.addContext(ctx);
    defaultContext = ctx;
    ctx.preloadServlets();
    precompileJSPs(ctx);
    for (Enumeration e = config.names(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      if (name.startsWith(HTTPD + "webApp.")) {
        deployWebApp(config, name.substring((HTTPD + "webApp.").length()), config.getValue(name).trim());
      }
    }
    LogManagerHttp.getLogManager();
    log.info("HTTP server serves " + ctx.getDocroot());
  }

  /**
   * Deploys a web application, a directory or a .war holding WEB-INF/web.xml, at /NAME (the name
   * General makes it the default context). A failure is logged and the server goes on without it.
   */
  private void deployWebApp(Config config, String name, String path) {
    WebAppServletContext ctx = new WebAppServletContext(name, verboseProp.getValue(),
      Integer.parseInt(config.getValue(HTTPD + "servlet.reloadCheckSecs", "-1").trim()), null);
    try {
      ctx.setParentContext(defaultContext);
      ctx.setAuthRealmName(Realm.getRealm("weblogic").getName());
      ctx.setDocroot(path);
      File classes = new File(ctx.getDocroot(), "WEB-INF/classes");
      if (classes.isDirectory()) ctx.addClassPath(classes.getPath());
      ctx.registerServletDefinition(FILE_SERVLET, "weblogic.servlet.FileServlet", null);
      ctx.setDefaultServletName(FILE_SERVLET);
      ctx.registerServlet("*.jsp", "weblogic.servlet.JSPServlet", null);
      new WebAppDescriptor(ctx).register(ctx);
      contextManager.addContext(ctx);
      if (ctx.isDefaultContext()) defaultContext = ctx;
      ctx.preloadServlets();
      precompileJSPs(ctx);
      log.info("Web application " + name + " at " + ctx.getContextPath() + "/ serves " + ctx.getDocroot());
    } catch (Exception e) {
      ctx.destroyServlets();
      log.error("Web application " + name + " (" + path + ") is not deployed: " + e);
    }
  }

  /** Compiles the context's JSP pages when its setting weblogic.httpd.precompileJSPs is true. */
  private void precompileJSPs(ServletContextImpl ctx) {
    if ("true".equalsIgnoreCase(ctx.getInitParameter(HTTPD + "precompileJSPs"))) {
      try {
        ctx.precompileJSPs();
      } catch (Exception e) {
        log.error("Cannot precompile the JSP pages of " + ctx.getDocroot(), e);
      }
    }
  }

  public static ServletContextManager getServletContextManager() {
    return contextManager;
  }

  public static ServletContextImpl getDefaultServletContext() {
    return defaultContext;
  }

  /** The user logged in with the session, or null. */
  public AuthenticatedUser getAuthUser(String sessionId) {
    return sessionId == null ? null : (AuthenticatedUser) authUsers.get(RSID.getID(sessionId));
  }

  public void setAuthUser(String sessionId, AuthenticatedUser au) {
    authUsers.put(RSID.getID(sessionId), au);
  }

  public void removeAuthUser(String sessionId) {
    if (sessionId != null) authUsers.remove(RSID.getID(sessionId));
  }

  /** Records that the session is logged in to the context. */
  public synchronized void register(String sessionId, String contextPath) {
    String id = RSID.getID(sessionId);
    Vector paths = (Vector) registrations.get(id);
    if (paths == null) registrations.put(id, paths = new Vector());
    if (!paths.contains(contextPath)) paths.addElement(contextPath);
  }

  /** The session leaves the context; its login ends when it is in no context any more. */
  public synchronized void unregister(String sessionId, String contextPath) {
    String id = RSID.getID(sessionId);
    Vector paths = (Vector) registrations.get(id);
    if (paths != null) paths.removeElement(contextPath);
    if (paths == null || paths.isEmpty()) {
      registrations.remove(id);
      authUsers.remove(id);
    }
  }

  /** Destroys the servlets of every context and closes the access log. */
  void shutdown() {
    for (Enumeration e = contextManager.getContexts(); e.hasMoreElements(); ) {
      ((ServletContextImpl) e.nextElement()).destroyServlets();
    }
    LogManagerHttp.getLogManager().close();
  }
}
