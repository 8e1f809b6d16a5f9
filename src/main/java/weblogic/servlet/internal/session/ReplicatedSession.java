/*
 * An HTTP session whose attributes are mirrored to a secondary server through the cluster
 * replication service. Setters record pending deltas in one lazily created ReplicatedSessionChange
 * while holding the session's lock. sync stamps that delta with the primary's clock, sends it with
 * updateSecondary and clears it. On the secondary, update applies the delta to the attribute table
 * and rebases the access time. The id handed out is constantID plus a suffix naming the
 * secondary's JVM, rebuilt by getInternalId. readExternal and writeExternal move the full state in
 * one fixed field order.
 */
package weblogic.servlet.internal.session;

import com.sun.java.util.collections.Iterator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import weblogic.cluster.ClusterManager;
import weblogic.cluster.MemberInfo;
import weblogic.cluster.replication.BadStatusException;
import weblogic.cluster.replication.NotFoundException;
import weblogic.cluster.replication.ROID;
import weblogic.cluster.replication.Replicatable;
import weblogic.cluster.replication.ReplicationManager;
import weblogic.cluster.replication.ReplicationServices;
import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.RemoteRuntimeException;
import weblogic.servlet.internal.ServletContextImpl;
import weblogic.t3.srvr.HttpServer;
import weblogic.t3.srvr.T3Srvr;
import weblogic.utils.NestedError;

public class ReplicatedSession extends SessionData
	implements HttpSession, Replicatable, Externalizable
{
    private static final boolean debug = false;
    private String constantID;
    private ROID roid;
    private String contextName;

    /**
     * Delta sent to the secondary: attributes put since the last sync, names removed, the
     * primary's clock at sending, and the last access time and timeout.
     */
    private static class ReplicatedSessionChange implements Serializable {
	private ROID roid;
	private Hashtable changes;
	private Vector removes;
	private long timeOnPrimaryAtUpdate;
	private long lastAccessedTime;
	private int maxInactiveInterval;

	public String toString() {
	    return "[ROID:" + roid + " Changes:" + changes + " Removes:" +
		removes + " Time: " + lastAccessedTime + " maxInactiveInterval: " + maxInactiveInterval + "]";
	}
    }

    /**
     * Fields are read in exactly the order writeExternal writes them, so changing either side
     * alone corrupts the stream; isNew is restored through setNew.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	attributes = (Hashtable) in.readObject();
	setNew(in.readBoolean());
	isValid = in.readBoolean();
	creationTime = in.readLong();
	accessTime = in.readLong();
	maxInactiveInterval = in.readInt();
	constantID = (String) in.readObject();
	id = (String) in.readObject();
	roid = (ROID) in.readObject();
	contextName = (String) in.readObject();
    }

    /**
     * isNew is always written as false, so a copy rebuilt from the stream never reports itself as
     * new.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeObject(attributes);
        out.writeBoolean(false);    // isNew
	out.writeBoolean(this.isValid);
	out.writeLong(creationTime);
	out.writeLong(accessTime);
	out.writeInt(maxInactiveInterval);
	out.writeObject(constantID);
	out.writeObject(id);
	out.writeObject(roid);
	out.writeObject(contextName);
    }

    // Required for Externalizable deserialization
    public ReplicatedSession() {
    }

    /**
     * Externalizable restores through the public no-arg constructor, so these initializers run
     * again on the receiving side and repserv is looked up afresh rather than read from the
     * stream.
     */
    private transient ReplicationServices repserv =
	ReplicationManager.services();
    private ClusterManager clmgr = ClusterManager.theOne();

    /**
     * Pending delta since the last sync; null means nothing to send. getChange creates it and sync
     * clears it.
     */
    private transient ReplicatedSessionChange change;

    /**
     * constantID is the given id or a fresh one from the context; register supplies the ROID that
     * getInternalId needs to find the secondary, so it must run first.
     */
    public ReplicatedSession(SessionContext sessionContext, String id) {
	this();
	this.attributes = new Hashtable();
	this.sessionContext = sessionContext;
	this.contextName = sessionContext.getServletContext().getContextPath();

	creationTime = System.currentTimeMillis();
	accessTime = creationTime;
	maxInactiveInterval = this.sessionContext.getTimeOut();
	isNew = true;

	constantID = (id == null) ? this.sessionContext.getNextId() : id;

	this.roid = repserv.register(this);
	getInternalId();
	
	this.isValid = true;
    }

    /**
     * Keeps the first "|"-separated token of constantID and replaces the rest with this server's
     * JVMID, e.g. "abc|old" becomes "abc|" plus the local JVMID; an empty constantID makes
     * nextToken throw.
     */
    public void becomePrimary() {
	StringTokenizer st = new StringTokenizer(constantID, "|");
	this.constantID = st.nextToken() + "|" +
	    ReplicatedSessionContext.getReplicatedSessionContext().getJVMID();
    }

    /**
     * Adopts the given ROID, marks the session valid and registers it in the session table of the
     * servlet context named by contextName.
     */
    public void becomeSecondary(ROID engineeredRoid) {
	this.roid = engineeredRoid;
	this.isValid = true;
	T3Srvr t3 = T3Srvr.getT3Srvr();
	t3.httpServer();
	((ReplicatedSessionContext) HttpServer.getServletContextManager().getContext(contextName).getSessionContext())
	    .registerSession(this);
    }

    /**
     * sessionContext is not part of the externalized state, so a copy read from a stream skips
     * this until setSessionContext is called.
     */
    public void becomeUnregistered() {
	if (sessionContext != null) {
	    ((ReplicatedSessionContext) sessionContext).removeROID(roid);
	}
    }

    /**
     * Puts go through justPutValue and removals through justRemoveValue, so applying a delta fires
     * no binding events and records no new delta; payloads of other types are ignored.
     */
    public void update(Serializable u) {
	if (u instanceof ReplicatedSessionChange) {
	    isNew = false;
	    isValid = true;
	    ReplicatedSessionChange change = (ReplicatedSessionChange) u;
	    if (change.changes != null) {
		Enumeration keys = change.changes.keys();
		while (keys.hasMoreElements()) {
		    Object key = keys.nextElement();
		    justPutValue((String) key, change.changes.get(key));
		}
	    }

	    // Example: primary accessed at 1000, delta sent at 1500, received at 1600 gives
	    // timeAfterUpdated 100 and accessTime 1100.
	    long timeAfterUpdated = System.currentTimeMillis() -
		change.timeOnPrimaryAtUpdate;

	    // Shift the primary's access time by the time elapsed since the update was sent,
	    // but never into the future
	    accessTime = change.lastAccessedTime + timeAfterUpdated;
	    if (accessTime > System.currentTimeMillis()) {
		accessTime = System.currentTimeMillis();
	    }
	    
	    maxInactiveInterval = change.maxInactiveInterval;
	    // Removals are applied after puts; setAttribute and removeAttribute keep a name out of the
	    // other list, so the later operation on the primary normally wins.
	    if (change.removes != null) {
		Enumeration removeVector = change.removes.elements();
		while (removeVector.hasMoreElements()) {
		    Object removal = removeVector.nextElement();
		    justRemoveValue((String) removal);
		}
	    }
	}
    }

    public void initializeSecondary(ROID roid) {
	this.roid = roid;
	this.isValid = true;
	this.isNew = true;
    }

    public boolean isValid() {
	return isValid;
    }

    /**
     * Seeds the new delta with the ROID and current timeout; lastAccessedTime is set only by
     * setLastAccessedTime.
     */
    private ReplicatedSessionChange getChange() {
	synchronized (this) {
	    if (change == null) {
		change = new ReplicatedSessionChange();
		change.roid = roid;
		change.maxInactiveInterval = maxInactiveInterval;
	    }
	    return change;
	}
    }

    /**
     * Returns the DNS name of the cluster member whose JVMID matches, or null for a null id, no
     * match, or a name of "---".
     */
    static String getSecondaryName(JVMID id) {
	if (id == null)
	    return null;
	Iterator peers = ClusterManager.theOne().getClusterMembers().iterator();
	while (peers.hasNext()) {
	    MemberInfo member = (MemberInfo) (peers.next());
	    if (!member.jvmid().equals(id))
		continue;
	    String DNS = member.dnsName();
	    if ("---".equals(DNS)) {
		return null;
	    } else {
		return DNS;
	    }
	}
	return null;
    }

    /**
     * Suffix is the named JVMID when the secondary's DNS name is known, its raw JVMID string
     * otherwise, or "NONE|" when there is no secondary; the result is stored in id and returned.
     */
    public String getInternalId() {
	try {
	    JVMID secondaryJVMID = repserv.getSecondaryJVMID(roid);
	    String DNS = getSecondaryName(secondaryJVMID);
	    if (DNS != null) {
		id = constantID + "|" +
		    SessionContext.getNamedJVMID(secondaryJVMID.objectToString(), DNS);
	    } else if (secondaryJVMID != null) {
		id = constantID + "|" + secondaryJVMID.objectToString(); 
	    } else {
		id = constantID + "|" + "NONE|";
	    }
	} catch (BadStatusException bse) {
	    throw new NestedError("We thought we were the primary but " +
				  "now we are the secondary, maybe assertion error", bse);
	} catch (NotFoundException nfe) {
	    throw new NestedError("We just found this one earlier " +
				  "in this method, now it is not in the " +
				  "list at all, assertion", nfe);
	}
	return id;
    }

    ROID getROID() {
	return roid;
    }

    String getConstantID() {
	return constantID;
    }

    /**
     * The access time is also put into the delta so the secondary can rebase it in update.
     */
    public void setLastAccessedTime(long time) {
	super.setLastAccessedTime(time);
	synchronized (this) {
	    change = getChange();
	    change.lastAccessedTime = time;
	}
    }

    /**
     * Order: unregister the id from the HTTP server, remove each attribute through removeValue,
     * push the resulting removals with sync, then unregister the ROID.
     */
    public void invalidate() {
	if (!isValid) throw new IllegalStateException("Session already invalidated.");

        ServletContextImpl context = getServletContext();
        if (context!=null) {

	    // Unregister the session id from the HTTP server
	    T3Srvr t3 = T3Srvr.getT3Srvr();
	    HttpServer server=t3.httpServer();
	    server.unregister(id, context.getContextPath());
        }

 
		Enumeration names = attributes.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			try {
				this.removeValue(name);
			} catch (Exception ignored) {
				// Failures removing single attributes must not stop invalidation
			}
		}

        // NestedError from sync is swallowed so the ROID is still unregistered.
        try {
	  sync();
        } catch (NestedError ne){ }
 
 
	try {
	    repserv.unregister(roid);
	} catch (BadStatusException bse) {
	    throw new NestedError("Can't unregister from the secondary", bse);
	} catch (NotFoundException nfe) {
	    throw new NestedError("Can't unregister an ROID that does not exist", nfe);
	} finally {
	    // The session ends up invalid even when unregistering fails and the error is thrown.
	    isValid = false;
	}
    }

    /**
     * Table-only helpers with no events or delta recording; used when applying deltas from the
     * primary.
     */
    private void justPutValue(String name, Object value) {
	attributes.put(name, value);
    }

    private Object justRemoveValue(String name) {
	return attributes.remove(name);
    }

    /**
     * Sets the attribute and records it in the pending delta. The pending put replaces any earlier
     * pending removal of the same name. A null value goes to removeAttribute instead.
     */
    public void setAttribute(String name, Object value)
	throws IllegalStateException {
	if (!isValid) throw new IllegalStateException("HttpSession is invalid");
	Object old = attributes.get(name);
	// Binding events are skipped when the same object is set again.
	boolean sameObject = 
	    old != null && value != null &&
	    old == value;
	if (value == null) {
	    removeAttribute(name);
	    return;
	}
	justPutValue(name, value);
	synchronized (this) {
	    ReplicatedSessionChange change = getChange();
	    Hashtable hashtable = change.changes;
	    if (hashtable == null) {
		hashtable = new Hashtable();
		change.changes = hashtable;
	    }
	    hashtable.put(name, value);
	    Vector vector = change.removes;
	    if (vector != null) {
		vector.removeElement(name);
	    }
	}

	// valueBound on the new value fires before valueUnbound on the old one; neither fires when the
	// identical object is set again.
	if (!sameObject && value instanceof HttpSessionBindingListener)
	    ((HttpSessionBindingListener)value).valueBound
		(new HttpSessionBindingEvent(this, name));

	if (old != null && !sameObject && old instanceof HttpSessionBindingListener)
	    ((HttpSessionBindingListener)old).valueUnbound
		(new HttpSessionBindingEvent(this, name));
    }

    /**
     * The name is added to removes even when absent, so duplicates are possible. Any pending put
     * is dropped, and its value, if present, receives valueUnbound.
     */
    public void removeAttribute(String name) throws IllegalStateException {
	if (!isValid) throw new IllegalStateException("HttpSession is invalid");
	Object item = justRemoveValue(name);
	synchronized (this) {
	    ReplicatedSessionChange change = getChange();
	    Vector vector = change.removes;
	    if (vector == null) {
		vector = new Vector();
		change.removes = vector;
	    }
	    vector.addElement(name);
	    Hashtable hashtable = change.changes;
	    if (hashtable != null) {
		Object pendingValue = hashtable.remove(name);
		if (pendingValue != null)
		    item = pendingValue;
	    }
	}
	if (item instanceof HttpSessionBindingListener) {
	    ((HttpSessionBindingListener)item).valueUnbound
		(new HttpSessionBindingEvent(this, name));
	}
    }

    /**
     * Updates both the live timeout and the delta so the secondary receives it.
     */
    public void setMaxInactiveInterval(int inactive) throws IllegalStateException {
	if (!isValid) throw new IllegalStateException("HttpSession is invalid");
	maxInactiveInterval = inactive;
	synchronized (this) {
	    getChange().maxInactiveInterval = inactive;
	}
    }

    public void setSessionContext(SessionContext context) {
	sessionContext = context;
    }

    public HttpSessionContext getSessionContext() {
	return sessionContext;
    }

    /**
     * On BadStatusException or NotFoundException the NestedError leaves change in place, so the
     * next sync resends it.
     */
    public synchronized void sync() {
	isNew = false;
	if (change != null) {
	    change.timeOnPrimaryAtUpdate = System.currentTimeMillis();

	    try {
		repserv.updateSecondary(roid, change);
	    } catch (RemoteRuntimeException ror) {
		// No reachable secondary; the pending change is dropped
	    } catch (BadStatusException bse) {
		throw new NestedError("Tried to " +
				      "update secondary, but " +
				      "it thought it was the" +
				      " primary", bse);
	    } catch (NotFoundException nfe) {
                throw new NestedError("Could not find secondary on remote server", nfe);
	    }
	    change = null;
	}
    }
}
