package weblogic.servlet.internal.session;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import weblogic.servlet.internal.ServletContextImpl;

/**
 * Session context that keeps its sessions in memory.
 **/
public class MemorySessionContextImpl extends SessionContext {

  public MemorySessionContextImpl(ServletContextImpl servletCtx) {
    super(servletCtx);
  }

  /**
   * Field initializers run after super(servletCtx) returns, so the property getters can be used
   * here.
   */
  private final boolean debug = getBooleanProp(SessionContext.debugProp);

  /**
   * The configured cache size is only the initial capacity; the table still grows past it.
   */
  private Hashtable sessions =
    new Hashtable(getIntProp(SessionContext.cacheSizeProp));


  /**
   * Returns the ids of the sessions held in memory.
   */
  public Enumeration getIds() {
    // Enumerates the live table keys, not a copy.
    return sessions.keys();
  }


  /**
   * Returns a NEW HttpSession with a unique session id.
   */
  public HttpSession getNewSession(String sessionId) {
    MemorySession s = new MemorySession();
    s.setSessionContext(this);
    s.setMaxInactiveInterval(getTimeOut());
    if (sessionId == null)
      s.id = getNextId();
    else
      s.id = sessionId;
    // A caller-supplied id replaces any session already stored under that id.
    sessions.put(s.id, s);
    return s;
  }

  /**
   * Returns the session with the sessionId id.
   * @param id the Id attribute of the session
   */
  public HttpSession getSession(String id) {
    MemorySession s = (MemorySession)sessions.get(id);
    if (s == null) return null;

    // Invaidate session if it has timed out.
    if (s.checkForInvalidation(System.currentTimeMillis())) {
        return null;
    }
    return s;
  }


  boolean invalidateSession(String id, long expiration) {
    MemorySession s = (MemorySession)sessions.get(id);
    if (s == null) return false;

    // Same expiry rule as the JDBC store: a negative expiration forces removal, and a negative
    // interval never expires.
    long inactivityCutOff = Long.MAX_VALUE;
    if (expiration >= 0) {
      int mtTilExp = s.getMaxInactiveInterval();
      inactivityCutOff = expiration - (1000L * mtTilExp);
      if (mtTilExp < 0 || s.getLastAccessedTime() >= inactivityCutOff)
        return false;
    }

    if (debug)
      getLog().info("removing session: " + id + " lastAccessed: " +
                                 s.getLastAccessedTime() + " expiration: " +
                                 inactivityCutOff);

    // The session leaves the table before s.remove() runs.
    sessions.remove(id);
    s.remove();
    return true;
  }


  public void shutdown() {
    Enumeration e = getIds();
    String sess;
    while (e.hasMoreElements()) {
      sess = (String) e.nextElement();
      // -1 forces removal of every session, whatever its last access time.
      invalidateSession(sess, -1);
    }
  }


  public void sync(HttpSession c) { }

}
