/*
 * Holds one HTTP session's state for a concrete store: its id, owning SessionContext, creation and
 * last-access times, inactivity limit and a Hashtable of attributes. Attribute and status calls go
 * through checkValid, so once invalidate or remove clears isValid they throw
 * IllegalStateException. setAttribute and removeAttribute notify HttpSessionBindingListener
 * values, and the older putValue-style methods delegate to them. checkForInvalidation compares the
 * last access with maxInactiveInterval and calls invalidate, which unregisters the session from
 * the HTTP server and has the session context drop it.
 */
package weblogic.servlet.internal.session;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import weblogic.servlet.internal.ServletContextImpl;
import weblogic.t3.srvr.T3Srvr;

/**
 * A session: its id, its times and its attributes. Values that listen for binding hear when they
 * are bound and unbound.
 */
public abstract class SessionData implements HttpSession {

  protected String id;
  protected SessionContext sessionContext;
  protected Dictionary attributes = new Hashtable();
  protected boolean isNew = true;
  protected boolean isValid = true;
  protected long creationTime = System.currentTimeMillis();
  protected long accessTime = creationTime;
  /**
   * Seconds of allowed inactivity; any negative value, including this default of -1, keeps
   * checkForInvalidation from ever expiring the session.
   */
  protected int maxInactiveInterval = -1;
  private boolean modified;

  private void checkValid() {
    if (!isValid) throw new IllegalStateException("HttpSession is invalid");
  }

  public String getId() {
    return id;
  }

  /** The id the session's cookie carries. */
  public String getInternalId() {
    return id;
  }

  public HttpSessionContext getSessionContext() {
    return sessionContext;
  }

  public void setSessionContext(SessionContext sessionContext) {
    this.sessionContext = sessionContext;
  }

  public ServletContextImpl getServletContext() {
    return sessionContext == null ? null : sessionContext.getServletContext();
  }

  /** The name of the session's servlet context. */
  protected String getContextName() {
    return getServletContext().getName();
  }

  /** Whether the session changed since it was last stored. */
  protected void setModified(boolean modified) {
    this.modified = modified;
  }

  public long getCreationTime() {
    checkValid();
    return creationTime;
  }

  public long getLastAccessedTime() {
    return accessTime;
  }

  public void setLastAccessedTime(long time) {
    accessTime = time;
  }

  public boolean isNew() {
    checkValid();
    return isNew;
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  public int getMaxInactiveInterval() {
    return maxInactiveInterval;
  }

  public void setMaxInactiveInterval(int secs) {
    maxInactiveInterval = secs;
  }

  public Object getAttribute(String name) {
    checkValid();
    return attributes.get(name);
  }

  public Enumeration getAttributeNames() {
    checkValid();
    // Enumerates a clone of the table, so a caller may remove attributes while iterating without
    // disturbing the enumeration.
    return ((Hashtable) ((Hashtable) attributes).clone()).keys();
  }

  public void setAttribute(String name, Object value) {
    checkValid();
    // A null value counts as removal and unbinds any old listener value.
    if (value == null) {
      removeAttribute(name);
      return;
    }
    Object old = attributes.put(name, value);
    // The new value is bound before the old one is unbound; setting the same object again calls
    // valueBound again but no valueUnbound.
    if (value instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
    }
    if (old != null && old != value && old instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name));
    }
  }

  public void removeAttribute(String name) {
    checkValid();
    Object old = attributes.remove(name);
    if (old instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name));
    }
  }

  public Object getValue(String name) {
    return getAttribute(name);
  }

  public String[] getValueNames() {
    Vector v = new Vector();
    for (Enumeration e = getAttributeNames(); e.hasMoreElements(); ) v.addElement(e.nextElement());
    String[] names = new String[v.size()];
    v.copyInto(names);
    return names;
  }

  public void putValue(String name, Object value) {
    setAttribute(name, value);
  }

  public void removeValue(String name) {
    removeAttribute(name);
  }

  /** Ends the session: it leaves its store and its values are unbound. */
  public void invalidate() {
    checkValid();
    // Runs while the session is still valid; the checkValid above makes a second invalidate throw
    // IllegalStateException.
    T3Srvr.getT3Srvr().httpServer().unregister(getInternalId(), getServletContext().getContextPath());
    // An expiration of -1 asks the context to invalidate at once instead of testing the timeout.
    sessionContext.invalidateSession(id, -1);
    isValid = false;
  }

  /** Unbinds every value and makes the session invalid. */
  public void remove() {
    // Names are copied first, so removal does not touch a live enumeration; this path calls
    // neither the session context nor the HTTP server.
    String[] names = getValueNames();
    for (int i = 0; i < names.length; i++) removeAttribute(names[i]);
    isValid = false;
  }

  /** Whether the session is invalid by now; one past its timeout is invalidated here. */
  boolean checkForInvalidation(long now) {
    if (!isValid) return true;
    // Example: limit 60 s and now 100000 ms give a cutoff of 40000; an access at 50000 keeps the
    // session, one at 30000 invalidates it, and one exactly at the cutoff keeps it.
    if (maxInactiveInterval < 0 || accessTime >= now - 1000L * maxInactiveInterval) return false;
    invalidate();
    return true;
  }
}
