/*
 * Serves one server-side prepared statement to remote callers. Every method delegates to the
 * wrapped java.sql.PreparedStatement. Results of a java.sql interface type, such as result sets
 * and metadata, pass through the owning connection's RemoteJDBC so that they also travel as stubs.
 * Stream parameters arrive either as plain streams or as a BlockGetter with a length and block
 * size; the BlockGetter forms read from bg.getStream(). close both closes the statement and
 * unexports this object, whereas unreferenced closes only the statement.
 */
package weblogic.jdbc20.rmi.internal;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.rmi.Remote;
import java.rmi.server.Unreferenced;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import weblogic.jdbc.common.internal.BlockGetter;
import weblogic.rmi.internal.OIDManager;

/**
 * A prepared statement of a server connection, called by other JVMs through its generated
 * skeleton: each method is the statement's, its result sets and metadata made remote. A stream
 * parameter comes as a BlockGetter, with its length and block size.
 */
public final class PreparedStatement implements Remote, Unreferenced {

  /**
   * The server's statement; every remote call ends on it.
   */
  private final java.sql.PreparedStatement ps;
  /**
   * The RemoteJDBC of the connection that produced this statement; remote() delegates to it so
   * that wrapped results are tied to that same connection.
   */
  private final RemoteJDBC connection;

  PreparedStatement(java.sql.PreparedStatement ps, RemoteJDBC connection) {
    this.ps = ps;
    this.connection = connection;
  }

  /**
   * Returns null and already-Remote objects unchanged; a result set or metadata value becomes a
   * RemoteJDBC proxy bound to the same connection.
   */
  private Object remote(Object o, Class type) {
    return connection.remote(o, type);
  }

  /**
   * These calls return primitives, int arrays or SQLWarning as they are, since those values cross
   * the wire by value.
   */
  public boolean execute(String sql) throws SQLException { return ps.execute(sql); }
  public boolean execute() throws SQLException { return ps.execute(); }
  public boolean getMoreResults() throws SQLException { return ps.getMoreResults(); }
  public int[] executeBatch() throws SQLException { return ps.executeBatch(); }
  public SQLWarning getWarnings() throws SQLException { return ps.getWarnings(); }
  public int executeUpdate(String sql) throws SQLException { return ps.executeUpdate(sql); }
  public int executeUpdate() throws SQLException { return ps.executeUpdate(); }
  public int getFetchDirection() throws SQLException { return ps.getFetchDirection(); }
  public int getFetchSize() throws SQLException { return ps.getFetchSize(); }
  public int getMaxFieldSize() throws SQLException { return ps.getMaxFieldSize(); }
  public int getMaxRows() throws SQLException { return ps.getMaxRows(); }
  public int getQueryTimeout() throws SQLException { return ps.getQueryTimeout(); }
  public int getResultSetConcurrency() throws SQLException { return ps.getResultSetConcurrency(); }
  public int getResultSetType() throws SQLException { return ps.getResultSetType(); }
  public int getUpdateCount() throws SQLException { return ps.getUpdateCount(); }
  /**
   * Returns the connection's own remote proxy, recorded in RemoteJDBC.self, rather than the
   * server's raw Connection, so the client receives a stub.
   */
  public Connection getConnection() { return (Connection) connection.self; }
  /**
   * Example: executeQuery returns the driver's ResultSet. remote finds a java.sql interface value
   * that is neither Remote nor a PreparedStatement and returns a new RemoteJDBC proxy over it,
   * whose close later unexports only that proxy.
   */
  public ResultSet executeQuery(String sql) throws SQLException { return (ResultSet) remote(ps.executeQuery(sql), ResultSet.class); }
  public ResultSet executeQuery() throws SQLException { return (ResultSet) remote(ps.executeQuery(), ResultSet.class); }
  public ResultSet getResultSet() throws SQLException { return (ResultSet) remote(ps.getResultSet(), ResultSet.class); }
  public ResultSetMetaData getMetaData() throws SQLException { return (ResultSetMetaData) remote(ps.getMetaData(), ResultSetMetaData.class); }
  public void addBatch(String sql) throws SQLException { ps.addBatch(sql); }
  public void addBatch() throws SQLException { ps.addBatch(); }
  public void cancel() throws SQLException { ps.cancel(); }
  public void clearBatch() throws SQLException { ps.clearBatch(); }
  public void clearParameters() throws SQLException { ps.clearParameters(); }
  public void clearWarnings() throws SQLException { ps.clearWarnings(); }

  public void close() throws SQLException {
    // The statement is closed first; if that throws, unexport is not reached and this object stays
    // exported.
    ps.close();
    OIDManager.getOIDManager().unexport(this);
  }

  /** Its client has gone without closing it. */
  public void unreferenced() {
    try {
      ps.close();
    } catch (SQLException e) {
      // the connection is gone too
    }
  }

  /**
   * Array, Blob, Clob and Ref values are passed straight to the driver in the form the remote call
   * delivered them.
   */
  public void setArray(int i, Array a) throws SQLException { ps.setArray(i, a); }
  public void setAsciiStream(int i, InputStream in, int len) throws SQLException { ps.setAsciiStream(i, in, len); }
  /**
   * The BlockGetter overloads serve stub calls that sent a local InputStream; the stream is
   * rebuilt from bg.getStream() and passed on with the client's len.
   */
  public void setAsciiStream(int i, BlockGetter bg, int len, int blockSize) throws SQLException { ps.setAsciiStream(i, bg.getStream(), len); }
  public void setBigDecimal(int i, BigDecimal d) throws SQLException { ps.setBigDecimal(i, d); }
  public void setBinaryStream(int i, InputStream in, int len) throws SQLException { ps.setBinaryStream(i, in, len); }
  public void setBinaryStream(int i, BlockGetter bg, int len, int blockSize) throws SQLException { ps.setBinaryStream(i, bg.getStream(), len); }
  public void setBlob(int i, Blob b) throws SQLException { ps.setBlob(i, b); }
  public void setBoolean(int i, boolean b) throws SQLException { ps.setBoolean(i, b); }
  public void setByte(int i, byte b) throws SQLException { ps.setByte(i, b); }
  public void setBytes(int i, byte[] b) throws SQLException { ps.setBytes(i, b); }
  /**
   * The Reader arrives already rebuilt, because the stub sends it as a serializable BlockReader
   * that resolves to an InputStreamReader on this side.
   */
  public void setCharacterStream(int i, Reader r, int len) throws SQLException { ps.setCharacterStream(i, r, len); }
  public void setClob(int i, Clob c) throws SQLException { ps.setClob(i, c); }
  public void setCursorName(String name) throws SQLException { ps.setCursorName(name); }
  public void setDate(int i, Date d) throws SQLException { ps.setDate(i, d); }
  public void setDate(int i, Date d, Calendar c) throws SQLException { ps.setDate(i, d, c); }
  public void setDouble(int i, double d) throws SQLException { ps.setDouble(i, d); }
  public void setEscapeProcessing(boolean b) throws SQLException { ps.setEscapeProcessing(b); }
  public void setFetchDirection(int d) throws SQLException { ps.setFetchDirection(d); }
  public void setFetchSize(int n) throws SQLException { ps.setFetchSize(n); }
  public void setFloat(int i, float f) throws SQLException { ps.setFloat(i, f); }
  public void setInt(int i, int v) throws SQLException { ps.setInt(i, v); }
  public void setLong(int i, long v) throws SQLException { ps.setLong(i, v); }
  public void setMaxFieldSize(int n) throws SQLException { ps.setMaxFieldSize(n); }
  public void setMaxRows(int n) throws SQLException { ps.setMaxRows(n); }
  public void setNull(int i, int type) throws SQLException { ps.setNull(i, type); }
  public void setNull(int i, int type, String typeName) throws SQLException { ps.setNull(i, type, typeName); }
  public void setObject(int i, Object o) throws SQLException { ps.setObject(i, o); }
  public void setObject(int i, Object o, int type) throws SQLException { ps.setObject(i, o, type); }
  public void setObject(int i, Object o, int type, int scale) throws SQLException { ps.setObject(i, o, type, scale); }
  public void setQueryTimeout(int secs) throws SQLException { ps.setQueryTimeout(secs); }
  public void setRef(int i, Ref r) throws SQLException { ps.setRef(i, r); }
  public void setShort(int i, short s) throws SQLException { ps.setShort(i, s); }
  public void setString(int i, String s) throws SQLException { ps.setString(i, s); }
  public void setTime(int i, Time t) throws SQLException { ps.setTime(i, t); }
  public void setTime(int i, Time t, Calendar c) throws SQLException { ps.setTime(i, t, c); }
  public void setTimestamp(int i, Timestamp t) throws SQLException { ps.setTimestamp(i, t); }
  public void setTimestamp(int i, Timestamp t, Calendar c) throws SQLException { ps.setTimestamp(i, t, c); }
  public void setUnicodeStream(int i, InputStream in, int len) throws SQLException { ps.setUnicodeStream(i, in, len); }
  public void setUnicodeStream(int i, BlockGetter bg, int len, int blockSize) throws SQLException { ps.setUnicodeStream(i, bg.getStream(), len); }
}
