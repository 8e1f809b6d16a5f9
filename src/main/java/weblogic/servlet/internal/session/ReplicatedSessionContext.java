/*
 * Maps each session's RSID key to the replication ROID under which the session itself is stored.
 * getNewSession creates and registers a session. getSession resolves the key to a session through
 * the replication service, returning null when it is missing, expired or failing.
 * invalidateSession expires timed-out sessions, and removeROID drops entries. A static instance
 * lets ReplicatedSession reach a context.
 */
package weblogic.servlet.internal.session;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import weblogic.cluster.replication.BadStatusException;
import weblogic.cluster.replication.NotFoundException;
import weblogic.cluster.replication.ROID;
import weblogic.cluster.replication.ReplicationManager;
import weblogic.cluster.replication.ReplicationServices;
import weblogic.servlet.internal.ServletContextImpl;
import weblogic.t3.srvr.HttpServer;

public class ReplicatedSessionContext extends SessionContext {
    private static final boolean debug = false;
    /**
     * Keys are RSID.getID of a session's constant id; values are ROIDs.
     */
    private Hashtable sessions;
    private static volatile ReplicatedSessionContext sc;

    public  ReplicatedSessionContext(ServletContextImpl c) {
	super(c);
	sessions = new Hashtable();
	// Every constructor overwrites the shared instance, so getReplicatedSessionContext returns the
	// one built last; it is shared only once its session table is made.
	this.sc = this;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class classForName( String S ) {
      try {
          return Class.forName(S);
      }
      catch(ClassNotFoundException cnfe) {
          throw new NoClassDefFoundError(cnfe.getMessage());
      }

    }

    static Class replicatedSessionContextClass;

    /**
     * Double-checked lazy creation, locking on the class object that is cached in
     * replicatedSessionContextClass; builds one on the default servlet context only if no
     * constructor has run yet.
     */
    public static  ReplicatedSessionContext
	getReplicatedSessionContext()
	{
	    if (sc == null) {
		synchronized ( replicatedSessionContextClass != null ?
			       replicatedSessionContextClass :
			       (replicatedSessionContextClass =
				classForName("weblogic.servlet.internal.session.ReplicatedSessionContext")) ){
		    


		    if (sc == null)
			sc = new ReplicatedSessionContext
			    (HttpServer.getDefaultServletContext());
		}
	    }
	    return sc;
	}

    public HttpSession getNewSession(String id) {
	ReplicatedSession newSession = null;

	newSession = new ReplicatedSession(this, id);
	registerSession(newSession);
	return newSession;
    }

    /**
     * Re-registering the same constant id replaces the stored ROID.
     */
    void registerSession(ReplicatedSession curr) {
	sessions.put(RSID.getID(curr.getConstantID()), curr.getROID());
    }

    public void sync(HttpSession s) {
	ReplicatedSession curr = (ReplicatedSession) s;
	synchronized (curr) {
	    if (curr.isValid()) {
		curr.sync();
	    }
	}
    }

    public void shutdown() {
    }

    /**
     * The id is normalized with RSID.getID exactly as registerSession does; any replication or
     * runtime failure, and a session found expired by checkForInvalidation, yield null.
     */
    public HttpSession getSession(String id) {
	try {
	ROID roid;

	roid = (ROID) sessions.get(RSID.getID(id));
	if ( roid == null ) return null;

	if (roid != null) {
	    try {
		ReplicationServices rs = ReplicationManager.services();
		ReplicatedSession session = (ReplicatedSession) rs.lookup(roid);
		if (session != null) {
		    session.setSessionContext(this);
		    if (session.checkForInvalidation
			(System.currentTimeMillis())) {
			return null;
		    } else {
			return session;
		    }
		} else {
		    return null;
		}
	    } catch (BadStatusException bse) {
		return null;
	    } catch (NotFoundException nfe) {
		return null;
	    }
	} else {
	    return null;
	}

	}
	catch (RuntimeException e) {
	    return null;
	}

    }

    /**
     * Takes an already normalized key; no RSID conversion is done here.
     */
    public ROID getROID(String id) {

      if(sessions==null) {
          return null;
      }
      else {
        return (ROID) sessions.get(id);
      }
    }

    /**
     * Linear scan that removes only the first key mapped to r.
     */
    void removeROID(ROID r) {
        if (sessions == null) {
            return;
        }
        Enumeration sessionEnum = sessions.keys();
        if (sessionEnum == null) {
            return;
        }
        while (sessionEnum.hasMoreElements()) {
            String key = (String) sessionEnum.nextElement();
            ROID val = (ROID) sessions.get(key);
	    if ( (key != null) && (val != null) && (val.equals(r))) {
                sessions.remove(key);
                return;
            }
        }
    }

    public Enumeration getIds() {
	return sessions.keys();
    }

    /**
     * A negative currentTime forces invalidation. Example: timeout 1800 s, currentTime 10,000,000
     * ms gives cutoff 8,200,000, so a session last accessed at 8,300,000 is kept. A missing
     * session only drops its entry.
     */
    boolean invalidateSession(String sessionId, long currentTime) {
	String id = RSID.getID(sessionId);
        ROID registeredRoid = getROID(id);
        String idStr = (registeredRoid == null) ? null : registeredRoid.toString();
        if(idStr==null) {
            return false;
        }
	try {
	    ReplicationServices rs = ReplicationManager.services();
	    // A new ROID is built by parsing the registered ROID's string form as a long.
	    ReplicatedSession session = (ReplicatedSession) 
                                       rs.lookup(new ROID(Long.parseLong(idStr)));

            if(session==null) {
                sessions.remove(id);
                return false;
            }

	    if (currentTime >= 0) {
		// Keep sessions that never expire or have not timed out yet
		int maxInact = session.getMaxInactiveInterval();
		if ((maxInact < 0) || 
		    session.getLastAccessedTime() >= (currentTime - (1000L * maxInact))) {
		    return false;
		}
	    }
	    session.invalidate();
	    sessions.remove(id);

	    return true;
	} catch (BadStatusException bse) {
	    return false;
	} catch (NotFoundException nfe) {
	    return false;
	}
    }
}
