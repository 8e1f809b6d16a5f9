package weblogic.servlet.internal.session;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import weblogic.jdbc.common.internal.ConnectionPoolManager;
import weblogic.logging.LogOutputStream;
import weblogic.rjvm.JVMID;
import weblogic.servlet.internal.ServletContextImpl;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.StringProperty;
import weblogic.t3.srvr.HttpServer;
import weblogic.t3.srvr.T3Srvr;
import weblogic.time.common.Schedulable;
import weblogic.time.common.ScheduledTriggerDef;
import weblogic.time.common.TimeRepeat;
import weblogic.time.common.Triggerable;

/**
 * The sessions of one servlet context, kept in the store the settings choose. Every
 * invalidation interval a reaper invalidates the sessions past their timeout.
 */
public abstract class SessionContext implements HttpSessionContext, Triggerable {

  public static final StringProperty persistentStoreTypeProp = new StringProperty(
    "weblogic.httpd.session.persistentStoreType", "Where sessions are kept: memory, jdbc or replicated", "memory");
  static final StringProperty persistentStorePoolProp = new StringProperty(
    "weblogic.httpd.session.persistentStorePool", "Connection pool of the jdbc store", "");
  static final IntegerProperty connWaitTimeoutSecsProp = new IntegerProperty(
    "weblogic.httpd.session.persistentStoreConnWaitSecs",
    "Seconds the jdbc store waits for a free connection of its pool", 5, 0, Integer.MAX_VALUE);
  static final IntegerProperty cacheSizeProp = new IntegerProperty(
    "weblogic.httpd.session.cacheEntries", "Number of sessions a memory store is sized for",
    1024, 0, Integer.MAX_VALUE);
  static final BooleanProperty debugProp = new BooleanProperty(
    "weblogic.httpd.session.debug", "Logs what the session store does", false);
  static final IntegerProperty timeoutSecsProp = new IntegerProperty(
    "weblogic.httpd.session.timeoutSecs",
    "Seconds a session may stay unused before it is invalidated; -1 for never", 3600, -1,
    Integer.MAX_VALUE);
  static final IntegerProperty invalidationIntervalSecsProp = new IntegerProperty(
    "weblogic.httpd.session.invalidationIntervalSecs",
    "Seconds between two searches for sessions past their timeout", 60, 1, Integer.MAX_VALUE);

  private static final SecureRandom random = new SecureRandom();

  private final ServletContextImpl servletContext;
  private final LogOutputStream log;
  private int timeOut = timeoutSecsProp.getValue();
  private ScheduledTriggerDef reaper;

  protected SessionContext(ServletContextImpl servletContext) {
    this.servletContext = servletContext;
    log = new LogOutputStream("HTTP Session-" + servletContext.getName());
    if (T3Srvr.getT3Srvr() != null) {
      reaper = T3Srvr.getT3Srvr().getT3Services().time().getScheduledTrigger(
        new TimeRepeat(1000 * invalidationIntervalSecsProp.getValue()), this);
      reaper.setDaemon(true);
      reaper.schedule();
    }
  }

  public static void declareProperties(Config config) throws ConfigurationException {
    config.addProperty(persistentStoreTypeProp);
    config.addProperty(persistentStorePoolProp);
    config.addProperty(connWaitTimeoutSecsProp);
    config.addProperty(cacheSizeProp);
    config.addProperty(debugProp);
    config.addProperty(timeoutSecsProp);
    config.addProperty(invalidationIntervalSecsProp);
  }

  /**
   * The session context of the store the settings name: replicated (with HTTP clustering on),
   * jdbc, or else memory.
   */
  public static SessionContext getInstance(ServletContextImpl ctx) {
    if (HttpServer.httpClusteringProp.getValue() && "replicated".equals(persistentStoreTypeProp.getValue())) {
      return new ReplicatedSessionContext(ctx);
    }
    if (!"jdbc".equals(persistentStoreTypeProp.getValue())) return new MemorySessionContextImpl(ctx);
    SessionContext sc = new ClusteredSessionContextImpl(ctx);
    String pool = persistentStorePoolProp.getValue();
    if (ConnectionPoolManager.getPool(pool) == null) {
      sc.getLog().error("No sessions can be kept: persistentStoreType is jdbc, and "
                        + persistentStorePoolProp.getName() + "='" + pool + "' names no connection pool");
    }
    return sc;
  }

  protected boolean getBooleanProp(BooleanProperty p) {
    return p.getValue();
  }

  protected int getIntProp(IntegerProperty p) {
    return p.getValue();
  }

  protected String getStringProp(StringProperty p) {
    return p.getValue();
  }

  /** Seconds a new session may stay unused. */
  public int getTimeOut() {
    return timeOut;
  }

  public void setTimeOut(int secs) {
    timeOut = secs;
  }

  /** A new session id: a random part, '|', and the id of this server. */
  String getNextId() {
    return new BigInteger(130, random).toString(36) + "|" + getJVMID();
  }

  public String getJVMID() {
    return JVMID.localID().objectToString();
  }

  /** The JVM id with the host part (piece 1) replaced by the DNS name. */
  public static String getNamedJVMID(String jvmid, String dnsName) {
    String[] pieces = jvmid.split("/", -1);
    pieces[1] = dnsName;
    return String.join("/", pieces);
  }

  protected LogOutputStream getLog() {
    return log;
  }

  public ServletContextImpl getServletContext() {
    return servletContext;
  }

  /** The reaper: invalidates the sessions past their timeout. */
  public void trigger(Schedulable sched) {
    Vector ids = new Vector();
    for (Enumeration e = getIds(); e != null && e.hasMoreElements(); ) ids.addElement(e.nextElement());
    long now = System.currentTimeMillis();
    for (int i = 0; i < ids.size(); i++) invalidateSession((String) ids.elementAt(i), now);
  }

  public abstract HttpSession getNewSession(String id);

  public abstract HttpSession getSession(String id);

  public abstract Enumeration getIds();

  /** Called when a request is done with the session. */
  public abstract void sync(HttpSession session);

  /** Drops every session, when the context stops. */
  public abstract void shutdown();

  /**
   * Invalidates the session when it has not been used since the expiration time less its
   * timeout, or at once when the expiration is negative; returns whether it did.
   */
  abstract boolean invalidateSession(String id, long expiration);
}
