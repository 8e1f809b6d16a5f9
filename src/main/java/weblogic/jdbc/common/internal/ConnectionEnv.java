/*
 * Keeps one JDBC connection's state: named maps of statements, result sets, byte streams, readers,
 * writers, LOBs and arrays, which callers register and later look up by a generated string key,
 * plus a ten-slot cache of prepared and callable statements. The getStatementHolderForCached
 * methods hand out cached statements and mark them in use. dropStatement or cleanup frees them
 * again, resetting them but leaving them open. destroy and refresh both run cleanup first; destroy
 * then closes the connection or releases this object to the pool allocator, while refresh has the
 * resource factory refresh this object and empties the cache. The static counter is shared by
 * every instance, so keys from all add methods come from one sequence.
 */
package weblogic.jdbc.common.internal;

import java.io.Reader;
import java.io.Writer;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import weblogic.common.ResourceException;
import weblogic.common.T3ResourceFactory;
import weblogic.common.internal.LinkMaker;
import weblogic.common.internal.Manufacturable;
import weblogic.common.internal.ResourceAllocator;
import weblogic.common.internal.SupportsHtml;
import weblogic.common.managedobject.BaseManagedObjectDef;
import weblogic.common.managedobject.JavaRemoteManageable;
import weblogic.common.managedobject.ManagedObjectDef;
import weblogic.html.AlignType;
import weblogic.html.FontElement;
import weblogic.html.HtmlElement;
import weblogic.html.TableDataElement;
import weblogic.html.TableElement;
import weblogic.html.TableRowElement;

/**
 * Holds a JDBC connection together with its statement cache and the
 * statements, result sets, streams and LOBs registered for it.
 */
public class ConnectionEnv 
	implements Manufacturable, SupportsHtml,JavaRemoteManageable
{

	/**
	 * Shared by all instances and bumped with a plain ++, so each add method takes the next value
	 * of one sequence; for example addStream then addBlob yield keys like "7" and "Blob8".
	 */
	private static long counter = 1;

	public ConnectionHolder conn;
	
	private boolean enabled=true;
	
	/**
	 * destroyed is checked before enabled, so an env that is both destroyed and disabled reports
	 * the reconnect message. initialize touches neither flag, so once destroy(true) has run, every
	 * later check throws.
	 */
	public void checkIfEnabled() throws SQLException{
		if (destroyed) {
			throw new SQLException("Connection has been administratively " +
						   "destroyed. Reconnect.");
		} 
		if (!enabled) {
			throw new SQLException("Connection has been administratively " +
						   "disabled. Try later.");
		}
	}
	public boolean enabled(){
		return enabled;
	}
	public void disable(){
		this.enabled=false;
	}
	public void enable(){
		this.enabled=true;
	}

	/**
	 * Set only by destroy(true) and never cleared; it also makes later destroy calls return at
	 * once.
	 */
	private boolean destroyed = false;

	public Hashtable input_streams = new Hashtable();
    private String cachename;
    private String poolname;

	/**
	 * refresh calls this to refresh the env, so it has to be assigned before refresh runs.
	 */
	T3ResourceFactory t3rf;


	// Statement contexts, keyed by generated name
	public Hashtable stmtcontexts = new Hashtable();

	// Result sets, keyed by generated name
	public Hashtable resultsets = new Hashtable();

	// Stream contents, keyed by generated name
	 public Hashtable streams = new Hashtable();

         /**
          * Blob, Clob and Array keys carry a "Blob", "Clob" or "Array" prefix before the counter
          * value, unlike the bare numeric keys of streams, readers and writers.
          */
         public Hashtable blobs = new Hashtable();
         public Hashtable clobs  = new Hashtable();
	 public Hashtable readers = new Hashtable();
	 public Hashtable writers = new Hashtable();
         public Hashtable arrays = new Hashtable();


	/**
	 * Slot capacity; the parallel arrays below are sized from it once, when the object is built,
	 * so changing it later would not resize them.
	 */
	private int maxCachedStatements = 10;
	
    /**
     * Number of filled slots: indexes 0 to countOfCachedStatements-1 are live and the next new
     * statement goes at this index. It grows by one per cache miss until refresh sets it back to
     * 0.
     */
    private int countOfCachedStatements;

	/**
	 * Parallel arrays indexed by slot: SQL text, statement, in-use flag, result set type and
	 * concurrency, and whether the slot holds a callable statement. A lookup must match the
	 * relevant arrays at the same index.
	 */
	private String [] cachedStatementSQL= new String [ maxCachedStatements];
	private PreparedStatement [] cachedStatements=new PreparedStatement[maxCachedStatements];
	private boolean[] cachedStatementInUse=new boolean[maxCachedStatements];
	/**
	 * Only the three-argument overloads write these; a slot filled by a one-argument overload
	 * keeps whatever value that index last held.
	 */
	private int[] resultSetTypes = new int[maxCachedStatements];
	private int[] resultSetConcurrencies = new int[maxCachedStatements];
	private boolean[] cachedStatementIsCallable = new boolean[maxCachedStatements];
	// For debugging, set to true to enable 
	private boolean debug=false;
	

	
/*
* Check if there is a free cached PreparedStatement for this SQL. If one is found, 
* return it. If one isn't found and we have room in our collection, 
* add one and return it. Otherwise return null.
*/
public synchronized StatementHolder getStatementHolderForCachedPrepared(String sql) throws SQLException{
	// Linear scan of live slots for a free, non-callable slot with equal SQL. A slot in use by
	// another caller is skipped, so two concurrent users of the same SQL end up with two slots
	// holding that text.
	StatementHolder returnValue;
	for (int i=0;i<countOfCachedStatements; i++) {
	  if ((!cachedStatementInUse[i]) && cachedStatementSQL[i].equals(sql) && !cachedStatementIsCallable[i]) { // found a hit
		cachedStatementInUse[i]=true;
		returnValue=new StatementHolder();
		returnValue.isCached=true;
		returnValue.jstmt= cachedStatements[i];
		returnValue.cacheIndex=i;
		if (debug) {
			DriverManager.println("CachedPrepared returns already cached st["+i+"] (SQL="+cachedStatementSQL[i] +")");
		}
		return returnValue;  // Return this hit 
	  }
	}
	
	// Slots are removed only when refresh replaces the connection. Only initialize and release
	// clear the in-use flags. Once all 10 slots are filled, any miss returns null until then.
	if (countOfCachedStatements >= maxCachedStatements) {
		if (debug) {
			DriverManager.println("CachedPrepared returns nothing: all tapped out for SQL "+ sql);
		}
		return null; // We've tapped out
	}
	
		// The slot is marked and filled before prepareStatement runs, but the count only advances
		// after it returns. If preparing throws, the SQLException propagates and the half-filled
		// slot is overwritten by the next miss.
		cachedStatementInUse[countOfCachedStatements]=true;
		cachedStatementSQL[countOfCachedStatements]= new String(sql); // Make sure we save a copy.
		cachedStatements[countOfCachedStatements]= conn.jconn.prepareStatement(sql);
			returnValue=new StatementHolder();
			returnValue.isCached=true;
			returnValue.cacheIndex=countOfCachedStatements;
		returnValue.jstmt= cachedStatements[countOfCachedStatements];
		cachedStatementIsCallable[countOfCachedStatements]=false;
		if (debug) {
			DriverManager.println("CachedPrepared returns newly cached st["+countOfCachedStatements+"] (SQL="+cachedStatementSQL[countOfCachedStatements] +")");
		}
		countOfCachedStatements++;
	  return returnValue;
}

/*
* Now the callable version. see the above.
*/
public synchronized StatementHolder getStatementHolderForCachedCallable(String sql) throws SQLException {
	// Same scheme as the one-argument prepared lookup, except hits need the callable flag and
	// misses use prepareCall, so prepared and callable slots with identical SQL are kept apart.
	StatementHolder returnValue;
	for (int i=0;i<countOfCachedStatements; i++) {
	  if ((!cachedStatementInUse[i]) && cachedStatementSQL[i].equals(sql) && cachedStatementIsCallable[i] ) { // found a hit
		cachedStatementInUse[i]=true;
		returnValue=new StatementHolder();
		returnValue.isCached=true;
		returnValue.jstmt= cachedStatements[i];
		returnValue.cacheIndex=i;
		if (debug) {
			DriverManager.println("CachedCallable returns already cached st["+i+"] (SQL="+cachedStatementSQL[i] +")");
		}
		return returnValue;  // Return this hit 
	  }
	}
	
	// For example, with all ten slots filled and none free with matching SQL, the call returns
	// null without preparing anything.
	if (countOfCachedStatements >= maxCachedStatements) {
		if (debug) {
			DriverManager.println("CachedCallable returns nothing: all tapped out. (SQL="+sql+")"); 
		}
		return null; // We've tapped out
	}
	
		cachedStatementInUse[countOfCachedStatements]=true;
		cachedStatementSQL[countOfCachedStatements]= new String(sql); // Make sure we save a copy.
		cachedStatements[countOfCachedStatements]= conn.jconn.prepareCall(sql);
		
			returnValue=new StatementHolder();
			returnValue.isCached=true;
			returnValue.cacheIndex=countOfCachedStatements;
			returnValue.jstmt= cachedStatements[countOfCachedStatements];
		cachedStatementIsCallable[countOfCachedStatements]=true;
		if (debug) {
			DriverManager.println("CachedCallable returns newly cached st["+countOfCachedStatements+"] (SQL="+cachedStatementSQL[countOfCachedStatements]+")");
		}
		countOfCachedStatements++;
	  return returnValue;
}

/**
 * Hits must also match the stored type and concurrency. A slot cached as TYPE_FORWARD_ONLY is not
 * reused for a TYPE_SCROLL_INSENSITIVE request with the same SQL, which takes a new slot instead.
 */
public synchronized StatementHolder getStatementHolderForCachedPrepared(String sql, int resultSetType, int resultSetConcurrency) throws SQLException{
	StatementHolder returnValue;
	for (int i=0;i<countOfCachedStatements; i++) {
	  if ((!cachedStatementInUse[i]) && cachedStatementSQL[i].equals(sql) && resultSetTypes[i] == resultSetType && resultSetConcurrencies[i] == resultSetConcurrency && !cachedStatementIsCallable[i]) { // found a hit
		cachedStatementInUse[i]=true;
		returnValue=new StatementHolder();
		returnValue.isCached=true;
		returnValue.jstmt= cachedStatements[i];
		returnValue.cacheIndex=i;
		if (debug) {
			DriverManager.println("CachedPrepared returns already cached st["+i+"] (SQL="+cachedStatementSQL[i] +")");
		}
		return returnValue;  // Return this hit 
	  }
	}
	
	if (countOfCachedStatements >= maxCachedStatements) {
		if (debug) {
			DriverManager.println("CachedPrepared returns nothing: all tapped out. (SQL="+sql+")");
		}
		return null; // We've tapped out
	}
	
		cachedStatementInUse[countOfCachedStatements]=true;
		cachedStatementSQL[countOfCachedStatements]= new String(sql); // Make sure we save a copy.
		cachedStatements[countOfCachedStatements]= conn.jconn.prepareStatement(sql, resultSetType, resultSetConcurrency);
		// Recorded so later lookups with the same arguments can match this slot.
		resultSetTypes[countOfCachedStatements] = resultSetType;
		resultSetConcurrencies[countOfCachedStatements] = resultSetConcurrency;
			returnValue=new StatementHolder();
			returnValue.isCached=true;
			returnValue.cacheIndex=countOfCachedStatements;
		returnValue.jstmt= cachedStatements[countOfCachedStatements];
		cachedStatementIsCallable[countOfCachedStatements]=false;
		if (debug) {
			DriverManager.println("CachedPrepared returns newly cached st["+countOfCachedStatements+"] (SQL="+cachedStatementSQL[countOfCachedStatements]+")");
		}
		countOfCachedStatements++;
	  return returnValue;
}

/*
* Now the callable version. see the above.
*/
public synchronized StatementHolder getStatementHolderForCachedCallable(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
	// Callable counterpart of the three-argument prepared lookup: same matching on SQL, type and
	// concurrency, but only callable slots qualify and a miss uses prepareCall.
	StatementHolder returnValue;
	for (int i=0;i<countOfCachedStatements; i++) {
	  if ((!cachedStatementInUse[i]) && cachedStatementSQL[i].equals(sql) && resultSetTypes[i] == resultSetType && resultSetConcurrencies[i] == resultSetConcurrency && cachedStatementIsCallable[i] ) { // found a hit
		cachedStatementInUse[i]=true;
		returnValue=new StatementHolder();
		returnValue.isCached=true;
		returnValue.jstmt= cachedStatements[i];
		returnValue.cacheIndex=i;
		if (debug) {
			DriverManager.println("CachedCallable returns already cached st["+i+"] (SQL="+cachedStatementSQL[i]+")");
		}
		return returnValue;  // Return this hit 
	  }
	}
	
	if (countOfCachedStatements >= maxCachedStatements) {
		if (debug) {
			DriverManager.println("CachedCallable returns nothing: all tapped out. (SQL="+sql+")");
		}
		return null; // We've tapped out
	}
	
		cachedStatementInUse[countOfCachedStatements]=true;
		cachedStatementSQL[countOfCachedStatements]= new String(sql); // Make sure we save a copy.
		cachedStatements[countOfCachedStatements]= conn.jconn.prepareCall(sql, resultSetType, resultSetConcurrency);
		resultSetTypes[countOfCachedStatements] = resultSetType;
		resultSetConcurrencies[countOfCachedStatements] = resultSetConcurrency;
			returnValue=new StatementHolder();
			returnValue.isCached=true;
			returnValue.cacheIndex=countOfCachedStatements;
			returnValue.jstmt= cachedStatements[countOfCachedStatements];
		cachedStatementIsCallable[countOfCachedStatements]=true;
		if (debug) {
			DriverManager.println("CachedCallable returns newly cached st["+countOfCachedStatements+"] (SQL="+cachedStatementSQL[countOfCachedStatements]+")");
		}
		countOfCachedStatements++;
	  return returnValue;
}


	/**
	 * A null result set together with an update count of -1 is the JDBC signal that no results
	 * remain. Any exception, even on the first call, silently ends the loop.
	 */
	private void cleanUpReturnedStatement(PreparedStatement aStatement) {
		// Drain all pending results of the statement so it can be reused cleanly.
	try {
		while (true) {
		ResultSet theResults=aStatement.getResultSet();
		int theCount=aStatement.getUpdateCount();
		if ((theResults==null) && (theCount == -1)) break; // DONE with our cleanup - leave.

	
		if (theResults != null) 
		   theResults.close();

		// Keep going until there are neither results nor update counts left
		aStatement.getMoreResults();
		}
	} catch (Exception e) {
		// Nothing to do
	}
}

	/**
	 * The allocator that destroy releases this object to when a pool name is set.
	 */
	public ResourceAllocator pool;
	public void setResourceAllocator(ResourceAllocator pool){
		this.pool=pool;
	}

	/**
	 * Readies the object for reuse by dropping the connection reference, both names and every
	 * registered-object map. The cached PreparedStatement objects and countOfCachedStatements are
	 * kept, so slots prepared earlier can still be matched by SQL text.
	 */
	public void initialize (){
		conn= null;
		cachename=null;
		poolname=null;
		stmtcontexts.clear();
		resultsets.clear();
		streams.clear();
		blobs.clear();
		clobs.clear();
		readers.clear();
		writers.clear();
		arrays.clear();
		// Mark all cached statements as not in use.
		for (int i=0;i<maxCachedStatements;i++){
			cachedStatementInUse[i]=false;
		}
	}

	/**
	 * Appends one row of two top-aligned cells, a label and a nested table, and returns the parent
	 * so calls can be chained.
	 */
	TableElement addHtmlRow(TableElement  parent, String e1, TableElement  e2) {
		parent.addElement(new TableRowElement().addElement(new TableDataElement(e1).setVAlign(AlignType.top))
							.addElement(new TableDataElement(e2).setVAlign(AlignType.top)));
		return parent;
	}
	
	/**
	 * Lists counts of registered statements, result sets and streams. A driver row follows only if
	 * a connection is set and its metadata returns a name; a SQLException from the metadata just
	 * omits that row.
	 */
	public HtmlElement toHtml(LinkMaker lm) {
		TableElement body = new TableElement();
		String drivername=null;
		
		
		if (stmtcontexts != null)
			body.addElement(new TableRowElement().addElement(new FontElement("Statements").setFontFace("Helvetica"))
				.addElement(new FontElement(String.valueOf(stmtcontexts.size())).setFontFace("Helvetica")));
		if (resultsets != null)
			body.addElement(new TableRowElement().addElement(new FontElement("Result sets").setFontFace("Helvetica"))
				.addElement(new FontElement(String.valueOf(resultsets.size())).setFontFace("Helvetica")));
		if (streams != null)
			body.addElement(new TableRowElement().addElement(new FontElement("Streams").setFontFace("Helvetica"))
				.addElement(new FontElement(String.valueOf(streams.size())).setFontFace("Helvetica")));
				
		if (conn != null) 
			try {
				drivername = conn.jconn.getMetaData().getDriverName();
			} catch (SQLException ignore) {}
		
		if (drivername != null)
			body.addElement(new TableRowElement().addElement(new FontElement("Driver").setFontFace("Helvetica"))
				.addElement(new FontElement(drivername).setFontFace("Helvetica")));

			
		return body;
	}
	
	/**
	 * True exactly when a pool name is set; destroy uses this to choose between closing the
	 * connection and releasing to the pool.
	 */
	public boolean isPooled() {
		if (getPoolName() == null)
			return false;
		else
			return true;
	}

	/**
	 * True exactly when a cache name is set; destroy clears the cache name whenever it closes the
	 * connection.
	 */
	public boolean isCached() {
		if (getCacheName() == null)
			return false;
		else
			return true;
	}

	public String getCacheName() {
		return this.cachename;
	}

	public String getPoolName() {
		return this.poolname;
	}
	
	public void setCacheName(String name) {
		this.cachename = name;
	}
	
	public void setPoolName(String name) {
		this.poolname = name;
	}
	
    /**
     * Reuses an existing holder, so the state it carries survives a connection swap. The managed
     * object is the connection itself, one fetched from it, or a wrapper, in that order of
     * preference. A RemoteException leaves jmo as it was.
     */
    public void setConnection(Connection jconn) {
        if ( conn == null ) conn = new ConnectionHolder();
        conn.jconn = jconn;
        if (conn.jconn instanceof ManagedObjectDef) conn.jmo = (ManagedObjectDef) conn.jconn;
        else if (conn.jconn instanceof JavaRemoteManageable) {
            try {
                conn.jmo = (ManagedObjectDef) ((JavaRemoteManageable)conn.jconn).getManagedObject();
            } catch (RemoteException ex) {}
        } 
        else if (conn.jconn instanceof WLConnectionInfo) {
            conn.jmo = new WLConnectionMOWrapper(((WLConnectionInfo)conn.jconn));
        }
        else conn.jmo = new ConnectionMOWrapper(conn.jconn);
    }
	
	/**
	 * Clean up this <code>ConnectionEnv</code> and either close the jdbc connection
	 * or return it to the pool. */
	public synchronized void destroy() {
		destroy(false);
	}
	
	/**
	 * A non-administrative call on a pooled env cleans up and releases this object, leaving the
	 * connection open. An administrative call, or any call on an unpooled env, closes the
	 * connection, drops it and clears the cache name. Only administrative calls set destroyed, so
	 * only they make later calls return at once.
	 */
	public synchronized void destroy(boolean administrative) {
		if (destroyed) return;
		if (administrative) destroyed = true;
		cleanup();
		if (!isPooled() || administrative) {
			try { conn.jconn.close(); } catch (Exception ignore) {}
			conn=null;
			cachename = null;
		}
		// The pool name is not cleared above, so a pooled env destroyed administratively is closed
		// but not released.
		if (isPooled() && !administrative)
            pool.release(this);      
	}
	
	/**
	 * Every step swallows its own exception, so one failure cannot stop the rest. If the
	 * connection reports itself closed, only the maps are cleared and the cache slots keep their
	 * in-use flags.
	 */
	public void cleanup() {
		boolean closed=false;
		// If isClosed throws, closed stays false and the full cleanup is attempted.
		try { closed=conn.jconn.isClosed();} catch (Exception ignore) {}
		if (!closed) {
			for (Enumeration e = resultsets.elements(); e.hasMoreElements();){
				try {
					((ResultSetHolder) e.nextElement()).jresultset.close();
				} catch (Exception ignore) { }
			}
			for (Enumeration e = stmtcontexts.elements(); e.hasMoreElements();){
				try {
					StatementHolder sh=((StatementEnv) e.nextElement()).stmt;
					if (!sh.isCached) sh.jstmt.close();
					else { 
						// Cached statements stay open for reuse. Freeing the slot and clearing its
						// parameters, row limit, timeout and batch lets the next lookup for the same
						// SQL start without old bindings.
						cachedStatementInUse[sh.cacheIndex]=false;
						try { PreparedStatement ps=cachedStatements[sh.cacheIndex]; ps.clearParameters(); ps.setMaxRows(0); ps.setQueryTimeout(0); ps.clearBatch();} catch (Exception ignore) {}

						}
				} catch (Exception ignore) { }
			}
			// Rollback runs only when auto-commit is off. The connection is then cancelled if it
			// implements Cancelable and put back into auto-commit, so the next user starts without
			// an open transaction.
			boolean rollbackneeded=false;
			try { rollbackneeded=!conn.jconn.getAutoCommit();} catch (Exception ignore) {}
			if (rollbackneeded) {
				try { 
					conn.jconn.rollback();
				} catch (Exception ignore) { }
				try { 
					if (conn.jconn instanceof Cancelable) ((Cancelable) conn.jconn).cancel();
				} catch (Exception ignore) { }
				try { 
					conn.jconn.setAutoCommit(true);
				} catch (Exception ignore) { }
			}

		}
			// The maps are emptied whether or not the connection was closed; streams, readers,
			// writers, LOBs and arrays are only forgotten here, never closed.
			try { stmtcontexts.clear(); } catch (Exception ignore) {};
			try { resultsets.clear(); } catch (Exception ignore) {};
			try { streams.clear(); } catch (Exception ignore) {};
			try { blobs.clear(); } catch (Exception ignore) {};
			try { clobs.clear(); } catch (Exception ignore) {};
			try { readers.clear(); } catch (Exception ignore) {};
			try { writers.clear(); } catch (Exception ignore) {};
			try { arrays.clear(); } catch (Exception ignore) {};
		}


				/**
				 * The key is StatementEnv's full class name, "-" and the next counter value, for
				 * example "weblogic.jdbc.common.internal.StatementEnv-12".
				 */
				public  String addStatement(StatementHolder stmt) {
		StatementEnv s = new StatementEnv(this,stmt);
		String uniqueName = s.getClass().getName()+"-"+counter++;
		stmtcontexts.put(uniqueName, s);
		return (uniqueName);
	}

	public  StatementEnv getStatement(String name) {
		return (StatementEnv)(stmtcontexts.get(name));
	}

	/**
	 * An unknown name is ignored. An uncached statement is closed; a cached one stays open, its
	 * slot is freed, and its parameters, row limit, timeout and batch are reset as in cleanup.
	 */
	public  void dropStatement(String name) {
		StatementEnv env=(StatementEnv)stmtcontexts.remove(name);
		if (env == null) return;
		if (!env.stmt.isCached){
			 try { env.stmt.jstmt.close(); } catch (Exception e) { }
			return;
		} else {
			cachedStatementInUse[env.stmt.cacheIndex]=false;
			try { PreparedStatement ps=cachedStatements[env.stmt.cacheIndex]; ps.clearParameters(); ps.setMaxRows(0); ps.setQueryTimeout(0); ps.clearBatch();} catch (Exception e){}
		}
	}


	/**
	 * Keys are bare counter values such as "15", the same form as stream, reader and writer keys.
	 */
	public  String addResultSet(ResultSetHolder rset) {
		String uniqueName = String.valueOf(counter++);
		resultsets.put(uniqueName, rset);
		return (uniqueName);
	}

	public ResultSetHolder getResultSet(String name) {
		return (ResultSetHolder)(resultsets.get(name));
	}
	
	/**
	 * Only forgets the holder; the result set itself is not closed here.
	 */
	public  void dropResultSet(String name) {
		resultsets.remove(name);
		
	}


	/**
	 * Add stream contents, return the stream identifier.
	 */
	public  String addStream(byte[] stream) {
		String uniqueName = String.valueOf(counter++);
		streams.put(uniqueName, stream);
		return (uniqueName);
	}

	/**
	 * Like the other get methods, returns null for an unknown name, since Hashtable.get does.
	 */
	public  byte[] getStream(String name) {
		return (byte[])(streams.get(name));
	}

	public  void removeStream(String name) {
		 streams.remove(name);
	}

	public  String addReader(Reader rdr) {
		String uniqueName = String.valueOf(counter++);
		readers.put(uniqueName, rdr);
		return (uniqueName);
	}

	public  Reader getReader(String name) {
		return (Reader)(readers.get(name));
	}

	public  void removeReader(String name) {
		 readers.remove(name);
	}

	public  String addWriter(Writer wrtr) {
		String uniqueName = String.valueOf(counter++);
		writers.put(uniqueName, wrtr);
		return (uniqueName);
	}

	public  Writer getWriter(String name) {
		return (Writer)(writers.get(name));
	}

	public  void removeWriter(String name) {
		 writers.remove(name);
	}


	// Add a resultset to the hashTable and return its ID
	public  String processResultSet(ResultSet rs) {
		// A null result set stores nothing and yields the literal key "NULL".
		if (rs == null) {
			return "NULL"; // null code.
		}
			ResultSetHolder rsh=new ResultSetHolder(rs);
			// The key is the new holder's hash code rather than a counter value, so it is not
			// drawn from the sequence used by addResultSet.
			String uniqueName = String.valueOf(rsh.hashCode());
			resultsets.put(uniqueName, rsh);
			return uniqueName;
			}	

public String addBlob(IBlobHolder blb) {
	String u="Blob"+counter++;
	blobs.put(u, blb);
	return u;
}

public IBlobHolder getBlob(String name) {
	return (IBlobHolder)(blobs.get(name));
}

public String addClob(IClobHolder clb) {
	String u="Clob"+counter++;
	clobs.put(u, clb);
	return u;
}

public IClobHolder getClob(String name) {
	return (IClobHolder)(clobs.get(name));
}

public String addArray(IArrayHolder arr) {
	String u="Array"+counter++;
	arrays.put(u, arr);
	return u;
}

public IArrayHolder getArray(String name) {
	return (IArrayHolder)(arrays.get(name));
}
/**
 * The holder's state and managed object are read before cleanup and the factory call, then written
 * back to whatever holder conn refers to afterwards. conn must be set, or the first line throws.
 */
public void refresh () throws ResourceException{
	ConnectionState state=this.conn.state;
	ManagedObjectDef jmo=this.conn.jmo;
	cleanup();
	t3rf.refreshResource(this);
	// the cached statements belonged to the old connection; a slot made again by the
	// one-argument overloads must not keep the old type and concurrency
	countOfCachedStatements = 0;
	java.util.Arrays.fill(resultSetTypes, 0);
	java.util.Arrays.fill(resultSetConcurrencies, 0);
	// restore the saved state and managed object
	this.conn.state=state;
	this.conn.jmo=jmo;
}

	/**
      * test if the connection is still usable by executing the given SQL statement.
      */
	public synchronized void test(String query) throws Exception{
		// Whatever createStatement or execute throws reaches the caller, so a normal return means
		// the query ran. The statement is closed either way, and a failure to close is ignored.
		java.sql.Statement stmt=null;
		try {
			stmt=conn.jconn.createStatement();
			stmt.execute(query);
		} finally {
			try { if (stmt != null) stmt.close(); } catch (Exception ignore) {}
		}
	}

        /**
         * Returns the managed object chosen in setConnection and restored by refresh; conn must be
         * set.
         */
        public BaseManagedObjectDef getManagedObject() {
            return conn.jmo;
        }
	
}
