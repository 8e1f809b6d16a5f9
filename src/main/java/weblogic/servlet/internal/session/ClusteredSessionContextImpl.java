package weblogic.servlet.internal.session;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import weblogic.servlet.internal.ServletContextImpl;

/**
 * Session context that keeps its sessions in a JDBC persistent store.
 **/
public class ClusteredSessionContextImpl extends SessionContext  {

  /**
   * Static, so every context constructed overwrites the one debug flag shared by all instances of
   * this class.
   */
  private static boolean debug;
 
  private static final String CLASS_PREFIX = "weblogic.servlet.internal.session.";
  
  private static final String FACTORY_NAME = 
    "weblogic.http.session.ClusteredSessionFactory";

  public ClusteredSessionContextImpl(ServletContextImpl servletCtx) {
    super(servletCtx);
    debug = getBooleanProp(SessionContext.debugProp);
    String type = getStringProp(SessionContext.persistentStoreTypeProp);
    // A non-jdbc store type is only logged; construction still completes and the JDBC store is
    // used.
    if(!"jdbc".equals(type)) 
      getLog().error("PersistentStoreType not jdbc");
  }

  /**
   * Returns the ids of the sessions stored for this context.
   * Note: This may be heavy weight, it should be used sparingly. We assume
   * the client will not be able to do anything
   * with the info as it will probably change quickly 
   */
  public Enumeration getIds() {
    try {
      // Rows are selected by the servlet context name. On any failure this returns null rather
      // than an empty enumeration, so callers must handle null.
      return ClusteredSessionJDBC.getIds(getJdbcProps(), getServletContext().getName());
    } catch (Exception e) {
      getLog().error("Problem finding all keys", e);
    }
    return null;
  }


  /**
   * Returns a NEW HttpSession with a unique session id.
   */
  public HttpSession getNewSession(String sessionId) {
    String tmpID, id;
    if (sessionId != null) tmpID = sessionId;
    else tmpID = getNextId();
    // Keeps only the part before the first "|", so the row key is the bare id without the JVM
    // suffix that getInternalId appends.
    id = RSID.getID(tmpID);

    ClusteredSessionJDBC s = null;
    try {
      s = ClusteredSessionJDBC.newSession(id, this, getJdbcProps());
      // The inactive interval is not among the stored columns, so it is reapplied from the context
      // on every load.
      s.setMaxInactiveInterval(getTimeOut());
      return s;
    }
    catch (Exception e) {
      getLog().error("Could not create new session: '" +
				      id + "'", e);
      return null;
    }
  }

  /**
   * Returns the session with the given session id.
   * @param sessionId the Id attribute of the session
   */
  public HttpSession getSession(String sessionId) {
    String id = RSID.getID(sessionId);
    ClusteredSessionJDBC s = null;
    try {
      s = ClusteredSessionJDBC.getSession(id, this, getJdbcProps());
      s.setMaxInactiveInterval(getTimeOut());
    } catch (Exception e) {
      if (debug) {
	getLog().log("Could not find requested session ID: " + id +
		     "\n\t Probably it timed out and was later requested from a browser");
      }
      return null;
    }

    // Invaidate session if it has timed out.
    if (s.checkForInvalidation(System.currentTimeMillis())) {
        return null;
    }
    return s;
  }

  boolean invalidateSession(String sessionId, long expiration) {
    String id = RSID.getID(sessionId);
    ClusteredSessionJDBC s = null;
    try {
      s = ClusteredSessionJDBC.getSession(id, this, getJdbcProps());
      s.setMaxInactiveInterval(getTimeOut());
    } catch (Exception e) {
      if (debug) {
	getLog().log("Failed to initialize session from DB, session id: '"
		+ id + "'", e);
      }
      return false;
    }
    
    try {
      // A negative expiration leaves the cutoff at Long.MAX_VALUE and skips the age test, so the
      // session is removed whatever its last access time.
      long inactivityCutOff = Long.MAX_VALUE;
      if (expiration >= 0) {
	int mtTilExp = s.getMaxInactiveInterval();
	// The interval is in seconds and times are in milliseconds. With expiration 5,000,000 and
	// interval 1800, the cutoff is 3,200,000. A session last accessed at 3,000,000 is removed; one
	// accessed at 3,200,000 is kept.
	inactivityCutOff = expiration - (1000L * mtTilExp);
	// A negative interval means the session never times out.
	if (mtTilExp < 0 ||
	    s.getLastAccessedTime() >= inactivityCutOff)
	  return false;
      }
      if (debug) {
	getLog().info("Removing session: '" + id +
				   "' lastAccessed: '" + s.getLastAccessedTime() +
				   "' expiration: " + inactivityCutOff + "'");
      }
      // invalidate() also deletes the database row.
      s.invalidate();
      return true;
    }
    catch (Exception e) {
      getLog().error("Failed to remove session: '" + id + "'", e);
      return false;
    }
  }

  /**
   * Every setter already writes through to the database, so there is nothing to flush.
   */
  public void sync(HttpSession c) {
    // Nothing to be done
  }

  public void shutdown() {
  }

  private Properties getJdbcProps() {
    // A fresh set is built on each call, so property changes take effect on the next database
    // access.
    Properties p = new Properties();
    p.put("connectionPoolID",       getStringProp(SessionContext.persistentStorePoolProp));
    p.put("weblogic.t3.waitSecondsForConnectionSecs",
          String.valueOf(getIntProp(SessionContext.connWaitTimeoutSecsProp)));
    return p;
  }
}
