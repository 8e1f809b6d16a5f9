/*
 * Keeps one servlet session as a single row of wl_servlet_sessions, keyed by session id and
 * context path. The static newSession and getSession build an instance and then insert the row
 * (dbCreate) or load it (dbRefresh). Each mutator changes the in-memory state and then rewrites
 * the whole row through dbUpdate. Attributes are stored as one byte column holding two serialized
 * Dictionaries: plain values, and ejbAttributes, which holds EJB Handles. Each database method
 * opens its own pooled connection through getConnection and closes it in finally, and an SQL or
 * runtime failure there marks the session invalid before rethrowing.
 */
package weblogic.servlet.internal.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import weblogic.jdbc.pool.Driver;
import weblogic.t3.srvr.HttpServer;
import weblogic.t3.srvr.T3Srvr;
import weblogic.utils.NestedRuntimeException;
import weblogic.utils.StackTraceUtils;
import weblogic.utils.UnsyncHashtable;

/**
 * This class implements a servlet session persisted into
 * a JDBC database.
 */

public class ClusteredSessionJDBC extends SessionData implements HttpSession {

  private static final boolean verbose = false;

  /**
   * Maps attribute name to the Handle of an EJBObject; stays null until the first EJB attribute is
   * set, and is replaced by whatever dbRefresh reads back from the row.
   */
  private Dictionary ejbAttributes;
  /**
   * Passed unchanged to the pool driver on every connect; the owning context builds it with
   * connectionPoolID and the connection wait seconds.
   */
  private Properties jdbcProps;

  /**
   * Create a new session based on sessionId, Sets up db and session
   * attributes 
   **/
  public static ClusteredSessionJDBC newSession(String id, SessionContext sc, Properties jdbcProps) 
    throws ServletException{
    ClusteredSessionJDBC s = null;
    try {
      // The constructor does no database work; dbCreate inserts the row, and any failure is
      // rethrown as a ServletException carrying the stack trace text.
      s = new ClusteredSessionJDBC(id, sc, jdbcProps);
      s.dbCreate();
    } catch (Exception e) {
      throw new ServletException("Could not initialize session:" 
				 + StackTraceUtils.throwable2StackTrace(e));
    }
    return s;
  }

  /**
   * Retrieve a session based on primary key id
   **/
  public static ClusteredSessionJDBC getSession(String id, 
			   SessionContext sc, 
			   Properties jdbcProps) 
    throws ServletException {
    ClusteredSessionJDBC s = null;
    try {
      s = new ClusteredSessionJDBC(id, sc, jdbcProps);
      // dbRefresh throws when no row matches id and context path, so this factory never returns a
      // session without a stored row.
      s.dbRefresh();
    } catch (Exception e) {
      throw new ServletException("Could not initialize session:" + 
				 StackTraceUtils.throwable2StackTrace(e));
    }
    return s;
  }

  /**
   * Lists the ids of every row whose context path matches; an unmatched context gives an empty
   * enumeration, not null.
   */
  public static java.util.Enumeration getIds(Properties jdbcProps, String contextName) 
    throws ServletException {
     
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // Rows are copied into a Vector so the result set and connection can be closed before the
    // caller enumerates.
    Vector retVal = new Vector();
    try {
      conn = getConnection(jdbcProps);
      stmt = conn.prepareStatement("select wl_id from wl_servlet_sessions where wl_context_path = ?");
      stmt.setString(1, contextName);
      rs = stmt.executeQuery();

      String id;
      while(rs.next()) {
	id = rs.getString(1);
	retVal.addElement(id);
      }
    } catch  ( SQLException sqle) {
      throw new ServletException("Problem retrieving ids:" 
				 + StackTraceUtils.throwable2StackTrace(sqle));
    } finally {
      // Each close has its own try, so a null resource or a failing close does not skip the closes
      // after it.
      try{rs.close();} catch(Exception e){}
      try{stmt.close();} catch(Exception e) {}
      try{conn.close();} catch(Exception e) {}
    }
    return retVal.elements();
  }

  /**
   * Only sets fields; isNew, creationTime and the other state keep whatever SessionData starts
   * them with until dbRefresh overwrites them.
   */
  public ClusteredSessionJDBC(String id, SessionContext sc, Properties jdbcProps) 
    throws ServletException {
    super.id = id;
    this.jdbcProps = jdbcProps;
    super.sessionContext = sc;
  }
  
  private static Connection getConnection(Properties props) throws ServletException {
    Driver driver = new Driver();
    Connection conn = null;

    try {
      // The pool URL plus props selects the pooled connection; autocommit is switched on because
      // no method here ever calls commit.
      conn = driver.connect("jdbc:weblogic:pool",  props);
      conn.setAutoCommit(true);
    } catch ( SQLException sqle) {
      // Closing is attempted so the pooled connection is released; any error from that is ignored
      // in favour of the original one.
      try {conn.close();} catch(Exception e) {}
      throw new ServletException("Problem getting a database connection:" 
				 + StackTraceUtils.throwable2StackTrace(sqle));
    }
    return conn;
  }

  /**
   * Create a record in the database for this session
   * This method persists all the state of this session into the
   * persistent store
   * @throws SQLException 
   * @throws ServletException 
   */
  private void dbCreate() throws SQLException, ServletException {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = getConnection(jdbcProps);
      stmt = conn.prepareStatement("insert into wl_servlet_sessions (wl_id, wl_context_path, wl_is_new, wl_create_time, wl_session_values, wl_is_valid, wl_access_time) values (?, ?,  ?, ?, ?, ?, ?)");
      stmt.setString(1, super.id);
      stmt.setString(2, getContextName());
      stmt.setBoolean(3, super.isNew);
      stmt.setLong(4, super.creationTime);
      try {
	// A serialization failure marks the session invalid before the exception leaves, matching the
	// SQL failure paths.
	stmt.setBytes(5, serializeAttributes());
      } catch (java.io.IOException io) {
	super.isValid = false;
	throw new ServletException("Could not serialize attributes to create session " 
				   + super.id + ":\n" + StackTraceUtils.throwable2StackTrace(io));
      }
      stmt.setBoolean(6, super.isValid);
      stmt.setLong(7, super.accessTime);

      int count = stmt.executeUpdate();
      // Exactly one inserted row counts as success; any other count leaves the session invalid.
      if(count != 1) {
	super.isValid = false; 
	throw new ServletException("Failed to create session " 
				   + super.id + " in database");
      }
    } catch (RuntimeException rte) {
      super.isValid = false;
      throw rte;
    } catch (SQLException sqle) {
      super.isValid = false;
      throw sqle;
    } finally {
      try{stmt.close();} catch(Exception e) {}
      try{conn.close();} catch(Exception e) {}
    }
    // Reached only on success, so the modified flag is cleared only once the row matches the
    // in-memory state.
    setModified(false);
  }
  
  /**
   * Update an existing record in the database for this session
   * This method persists all the state of this session into the
   * persistent store
   * @throws SQLException 
   * @throws ServletException 
   */
  private void dbUpdate() throws SQLException, ServletException {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = getConnection(jdbcProps);
      // Rewrites every column except the keys; the session must already have a row, created by
      // dbCreate.
      stmt = conn.prepareStatement("update wl_servlet_sessions set wl_is_new = ?, wl_create_time = ?, wl_session_values = ?, wl_is_valid = ?, wl_access_time = ? where wl_id = ? and wl_context_path = ?");
      
      stmt.setBoolean(1, super.isNew);
      stmt.setLong(2, super.creationTime);
      try {
	stmt.setBytes(3, serializeAttributes());
      } catch (java.io.IOException io) {
	super.isValid = false;
	throw new ServletException("Could not serialize attributes to update session " 
				   + super.id + ":\n" + StackTraceUtils.throwable2StackTrace(io));
      }
      stmt.setBoolean(4, super.isValid);
      stmt.setLong(5, super.accessTime);
      stmt.setString(6, super.id);
      stmt.setString(7, getContextName());

      int count = stmt.executeUpdate();
      // Zero matched rows means the stored row is gone, and the session is marked invalid; unlike
      // dbCreate, more than one match is not an error.
      if(count == 0) {
	super.isValid = false;
	throw new ServletException("Failed to update session " 
				   + super.id + " to db for ContextName = " + getContextName());
      }
    } catch (RuntimeException rte) {
      super.isValid = false;
      throw rte;
    } catch (SQLException sqle) {
      super.isValid = false;
      throw sqle;
    } finally {
      try{stmt.close();} catch(Exception e) {}
      try{conn.close();} catch(Exception e) {}
    }
    setModified(false);
  } /* dbUpdate */
  
  
  /**
   * This method retrieves data into this session from a persistent store
   * @throws SQLException 
   * @throws ServletException 
   */
  private void dbRefresh() throws SQLException, ServletException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    byte[] bytes;
    try {
      conn = getConnection(jdbcProps);
      stmt = conn.prepareStatement("select wl_id, wl_context_path, wl_is_new, wl_create_time, wl_session_values, wl_is_valid, wl_access_time from  wl_servlet_sessions where wl_id = ? and wl_context_path = ?");
      stmt.setString(1, super.id);
      stmt.setString(2, getContextName());
      rs = stmt.executeQuery();
      if (rs.next()) {
	super.id = rs.getString(1);
	if (rs.wasNull()) {
	  super.id = null; 
	  super.isValid=false;
	  throw new ServletException("Failed to read session " +
				     super.id +" from db");
	}
	super.isNew = rs.getBoolean(3);
	super.creationTime = rs.getLong(4);
	// The bytes are the two Dictionaries written by serializeAttributes; the servlet context
	// supplies the ObjectInput used to read them.
	bytes = rs.getBytes(5);
	try {
	  deSerializeAttributes(bytes);
	} catch (java.io.IOException io) {
	  super.isValid = false;
	  throw new ServletException("Could not deserialize attributes after reading session " 
				     + super.id + ":\n" + StackTraceUtils.throwable2StackTrace(io));
	}
	// Validity comes from the stored row, so a row saved as invalid yields a session whose
	// accessors throw IllegalStateException.
	super.isValid = rs.getBoolean(6);
	super.accessTime =  rs.getLong(7);
      } else {
	super.isValid=false;
	throw new ServletException("Could not locate db record for session id " + super.id);
      }
    } catch (RuntimeException rte) {
      super.isValid = false;
      throw rte;
    } catch (SQLException sqle) {
      super.isValid = false;
      throw sqle;
    } finally {
      try{rs.close();} catch(Exception e){}
      try{stmt.close();} catch(Exception e) {}
      try{conn.close();} catch(Exception e) {}
    }
    // Loaded state now equals the row, so it is not marked modified.
    setModified(false);
  } // dbRefresh


  /**
   * Deletes the record of this session from the persistent store
   * @throws SQLException 
   * @throws ServletException 
   */
  private void dbRemove() throws SQLException, ServletException {

    Connection conn = null;
    PreparedStatement stmt=null;
    /* free database record */
    try {
      conn = getConnection(jdbcProps);
      stmt = conn.prepareStatement("delete from wl_servlet_sessions where wl_id = ? and wl_context_path = ?");
      stmt.setString(1, super.id);
      stmt.setString(2, getContextName());

      int count = stmt.executeUpdate();
      // Deleting a row that is already gone is treated as a failure and marks the session invalid.
      if(count == 0) {
	super.isValid=false;
	throw new ServletException("Failed to delete session " 
				   + super.id + " from the database");
      }
    } catch (RuntimeException rte) {
      super.isValid = false;
      throw rte;
    } catch (SQLException sqle) {
      super.isValid = false;
      throw sqle;
    } finally {
      try{stmt.close();} catch(Exception e) {}
      try{conn.close();} catch(Exception e) {}
    }
  }
  
  /**
   * Writes plain attributes first and ejbAttributes second; deSerializeAttributes reads them back
   * in the same order, so the two must change together.
   */
  private byte[] serializeAttributes() throws IOException {    
    ObjectOutput dos = null;
    ByteArrayOutputStream baos; 
     
    baos = new ByteArrayOutputStream();     
    dos = new ObjectOutputStream(baos); 
    dos.writeObject(super.attributes);
    dos.writeObject(ejbAttributes);    
    return baos.toByteArray();
  }

  /**
   * ClassNotFoundException is wrapped as IOException so callers handle a single exception type.
   */
  private void deSerializeAttributes(byte[] bytes) throws IOException {
    try {
      ByteArrayInputStream bais =  new ByteArrayInputStream(bytes);
      ObjectInput dis = getServletContext().getSessionObjectInputStream(bais);
      super.attributes = (Dictionary)dis.readObject();
      ejbAttributes = (Dictionary)dis.readObject();
    } catch (ClassNotFoundException cnf) {
      throw new IOException("Exception deserializing attributes:" +
			    StackTraceUtils.throwable2StackTrace(cnf));
    }
  }

  public String getInternalId() {
    // With the WAP property off, the id gets "|" plus the JVM id; RSID.getID keeps only the text
    // before the first "|", so for example "abc|jvm" maps back to "abc".
    if (!HttpServer.wapEnabledProp.getValue())
      return super.id + "|" + super.sessionContext.getJVMID();
    else
      return super.id;
  }

  public Object getAttribute(String name) throws IllegalStateException {
    if (!super.isValid)
      throw new IllegalStateException("HttpSession is invalid");
    if (ejbAttributes != null) {
      // EJB references are stored as Handles, which serialize, and are turned back into EJBObjects
      // on read. A name is in one of the two maps only: setting it in one removes it from the other.
      Handle handle = (Handle) ejbAttributes.get(name);
      // A stored Handle is turned back into its EJBObject on each read; a RemoteException is
      // rethrown unchecked.
      if (handle != null) {
	try {
	  return handle.getEJBObject();
	}
	catch (RemoteException re) {
	  throw new NestedRuntimeException(re);
	}
      }
    }
    // Names not found among EJB attributes fall back to the plain attributes.
    return super.getAttribute(name);
  }

  public Enumeration getAttributeNames() throws IllegalStateException {
    if (!super.isValid)
      throw new IllegalStateException("HttpSession is invalid");

    // Names from both maps are merged; a name appears once because setAttribute keeps each name in
    // only one map.
    Vector retVal = new Vector();
    for(Enumeration e = super.getAttributeNames(); e.hasMoreElements();) {
      retVal.addElement(e.nextElement());
    }
    if (ejbAttributes != null) {
      for(Enumeration e2 = ejbAttributes.keys(); e2.hasMoreElements();) {
	retVal.addElement(e2.nextElement());
      }
    } 
    return retVal.elements();
  }


  public void setAttribute(String name, Object value) throws IllegalStateException {
    if (!super.isValid)
      throw new IllegalStateException("HttpSession is invalid");
    
    if (value instanceof EJBObject) {
      // Clearing the name first unbinds any old value from either map; that call runs its own
      // dbUpdate, so storing an EJB writes the row twice.
      removeAttribute(name);
      if (ejbAttributes == null)
	ejbAttributes = new UnsyncHashtable();
      Handle handle = null;
      try {
	handle = ((EJBObject) value).getHandle();
      }
      catch (RemoteException re) {
	throw new NestedRuntimeException(re);
      }
      ejbAttributes.put(name, handle);
      setModified(true);
 
      // The bean itself, not its Handle, receives valueBound.
      if (value instanceof HttpSessionBindingListener) {
	((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name));
      }
    } 
    else {
      // A plain value replacing an EJB entry of the same name first removes that entry, keeping
      // each name in one map.
      if (ejbAttributes != null && ejbAttributes.get(name) != null) removeAttribute(name);
      super.setAttribute(name, value);
    }
    try{
      // Every set persists the full row at once; checked database errors become
      // NestedRuntimeException because this method declares none.
      dbUpdate();
    } catch(ServletException se) {
      throw new NestedRuntimeException(se);
    } catch (SQLException sqle) {
      throw new NestedRuntimeException(sqle);
    }
  }  


  public void setLastAccessedTime(long accessTime){
    super.setLastAccessedTime(accessTime);
    // Every access time update writes the whole row to the database.
    try{
      dbUpdate();
    } catch(ServletException se) {
      throw new NestedRuntimeException(se);
    } catch (SQLException sqle) {
      throw new NestedRuntimeException(sqle);
    }
  }
  
  
  /** 
   * Sets "new" status
   */
  public void setNew(boolean flag) {
    // Skipping an unchanged flag avoids a database write.
    if(flag == super.isNew) return;
    super.setNew(flag);
    try {
      dbUpdate();
    } catch (Exception rse) {
      throw new NestedRuntimeException("Could not set new flag for the session ", rse);
    }
  }
  
  public void removeAttribute(String name) throws IllegalStateException {
    if (!super.isValid)
      throw new IllegalStateException("HttpSession is invalid");
    if (ejbAttributes != null) {
      Object obj = ejbAttributes.remove(name);
      if (obj != null) {
	super.setModified(true);
	// The map holds the bean's Handle; the bean itself, as setAttribute bound it, gets the event.
	try {
	  obj = ((Handle) obj).getEJBObject();
	} catch (RemoteException re) {
	  // the bean is gone: there is nothing left to unbind
	}
	if (obj instanceof HttpSessionBindingListener) {
	  ((HttpSessionBindingListener)obj).valueUnbound(new HttpSessionBindingEvent(this, name));
	}
      }
    }

    // The name is then removed from the plain attributes as well, so a name held in either map is
    // cleared.
    super.removeAttribute(name);
    try{
      // The row is rewritten even when the name was not present.
      dbUpdate();
    } catch(ServletException se) {
      throw new NestedRuntimeException(se);
    } catch (SQLException sqle) {
      throw new NestedRuntimeException(sqle);
    }
  }

  public void remove() throws IllegalStateException {
    if (!super.isValid)
      throw new IllegalStateException("HttpSession is invalid");

    // Each EJB name goes through removeAttribute, so every listener gets valueUnbound and each
    // removal writes the row.
    if (ejbAttributes != null) {
      Enumeration e = ejbAttributes.keys();
      while (e.hasMoreElements()) {
	String name = (String) e.nextElement();
	removeAttribute(name);
      }
    }
    super.remove();
  }



  public void invalidate() throws IllegalStateException {
    if (!super.isValid)
      throw new IllegalStateException("HttpSession is invalid");

    // Order matters: remove runs while isValid is still true, because removeAttribute throws on an
    // invalid session; only then is the session marked invalid and its row deleted.
    T3Srvr.getT3Srvr().httpServer().unregister(super.id, this.getServletContext().getContextPath());
    remove();
    super.isValid = false;
    try {
      // A delete failure still leaves the in-memory session invalid; the error is rethrown
      // unchecked.
      dbRemove();  /* free database entry */
    } catch (Exception e) {
      throw new NestedRuntimeException("Could not remove session from db", e);
    }	  
  }
}
