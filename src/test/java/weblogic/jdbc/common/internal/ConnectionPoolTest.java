package weblogic.jdbc.common.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The pool's growth and waits, the statement cache and the clean-up of a released connection,
 * against the local PostgreSQL.
 */
public class ConnectionPoolTest {

  /**
   * Appends the capacity settings to the fixed url, driver and user settings, creates the pool,
   * and returns its first connection reserved with a zero wait, so that connection counts as in
   * use from then on.
   */
  static ConnectionEnv pool(String name, String capacities) throws Exception {
    ConnectionPoolManager.createPool(name, "url=jdbc:postgresql://127.0.0.1:5432/test,"
      + "driver=org.postgresql.Driver,props=user=postgres," + capacities);
    return ConnectionPoolManager.reserve(name, 0);
  }

  @AfterClass
  public static void close() {
    ConnectionPoolManager.shutdown();
  }

  @Test
  public void poolGrowsByItsIncrementUpToItsMaximumThenWaitsForARelease() throws Exception {
    // Trace: initialCapacity=1 makes one connection, and pool() has already reserved it.
    pool("t9grow", "initialCapacity=1,maxCapacity=4,capacityIncrement=2");
    assertEquals(1, ConnectionPoolManager.getPool("t9grow").resources().size());
    // Nothing is free, so the pool grows by capacityIncrement 2 to three connections and hands out
    // one of the new ones.
    ConnectionPoolManager.reserve("t9grow", 0);
    assertEquals(3, ConnectionPoolManager.getPool("t9grow").resources().size());
    ConnectionPoolManager.reserve("t9grow", 0);
    // The third request is served by the remaining free connection; this fourth finds none free,
    // and growing by 2 would pass maxCapacity 4, so only one is added.
    final ConnectionEnv last = ConnectionPoolManager.reserve("t9grow", 0);
    assertEquals(4, ConnectionPoolManager.getPool("t9grow").resources().size());
    // With all four in use, a zero-wait reserve on the pool object returns null rather than
    // throwing.
    assertNull(ConnectionPoolManager.getPool("t9grow").reserve(0));
    new Thread() {
      public void run() {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        // destroy() puts the connection back into the pool, so the reserve below can be served by
        // this same object.
        last.destroy();
      }
    }.start();
    // The wait of 10 outlasts the thread's 300 ms sleep, so the reserve must block until destroy()
    // frees the connection.
    assertSame(last, ConnectionPoolManager.reserve("t9grow", 10));
  }

  @Test
  public void cacheHitsNeedAFreeSlotOfTheSameKindTypeAndConcurrency() throws Exception {
    ConnectionEnv env = pool("t9cache", "initialCapacity=1");
    StatementHolder p = env.getStatementHolderForCachedPrepared("select 1");
    // p has not been given back yet, so the same SQL gets a second statement rather than p.
    assertNotSame(p.jstmt, env.getStatementHolderForCachedPrepared("select 1").jstmt); // in use
    // addStatement followed by dropStatement is the sequence that returns p to the cache, where
    // the next request for the same prepared SQL can hit it.
    env.dropStatement(env.addStatement(p));
    assertSame(p.jstmt, env.getStatementHolderForCachedPrepared("select 1").jstmt);
    // A callable with the same SQL is another kind of statement, so it misses.
    assertNotSame(p.jstmt, env.getStatementHolderForCachedCallable("select 1").jstmt);
    StatementHolder s = env.getStatementHolderForCachedPrepared("select 1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, s.jstmt.getResultSetType());
    env.dropStatement(env.addStatement(s));
    // Same SQL and result set type, but updatable rather than read-only, so it misses.
    assertNotSame(s.jstmt, env.getStatementHolderForCachedPrepared("select 1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).jstmt);
    assertSame(s.jstmt, env.getStatementHolderForCachedPrepared("select 1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).jstmt);
    assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, env.getStatementHolderForCachedCallable("select 1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).jstmt.getResultSetType());
    for (int i = 7; i <= 10; i++) assertTrue(env.getStatementHolderForCachedPrepared("select " + i).isCached);
    // An eleventh distinct request gets null, not an uncached holder.
    assertNull(env.getStatementHolderForCachedPrepared("select 11"));
  }

  @Test
  public void releasedAndRefreshedConnectionsStartClean() throws Exception {
    ConnectionEnv env = pool("t9clean", "initialCapacity=1");
    // Turns off autocommit so that the temp table below is created inside a transaction that is
    // still open when the connection is released.
    env.conn.jconn.setAutoCommit(false);
    env.conn.jconn.createStatement().execute("create temp table t9_cleanup (x int)");
    ResultSet rs = env.conn.jconn.createStatement().executeQuery("select 1");
    // Registers the result set with the connection, so releasing the connection is expected to
    // close it.
    env.processResultSet(rs);
    String writer = env.addWriter(new StringWriter());
    // Releasing the connection must close the registered result set, drop the writer, restore
    // autocommit and leave no temp table behind.
    env.destroy();
    assertTrue(rs.isClosed());
    assertNull(env.getWriter(writer));
    assertSame(env, ConnectionPoolManager.reserve("t9clean", 0));
    assertTrue(env.conn.jconn.getAutoCommit());
    // to_regclass gives SQL NULL for a relation that does not exist, so a null string means the
    // temp table is gone.
    ResultSet table = env.conn.jconn.createStatement().executeQuery("select to_regclass('t9_cleanup')");
    table.next();
    assertNull(table.getString(1));
    env.dropStatement(env.addStatement(env.getStatementHolderForCachedPrepared("select 1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)));
    // Caches a scrollable statement and then refreshes the connection; afterwards both a plain and
    // a scrollable "select 1" must still work.
    env.refresh();
    StatementHolder again = env.getStatementHolderForCachedPrepared("select 1");
    // execute() returns true because the statement yields a result set.
    assertTrue(again.jstmt.execute());
    env.dropStatement(env.addStatement(again));
    assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, env.getStatementHolderForCachedPrepared("select 1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).jstmt.getResultSetType());
  }

  @Test
  public void aReleasedCachedStatementKeepsNoRowLimitTimeoutOrBatch() throws Exception {
    ConnectionEnv env = pool("t9reset", "initialCapacity=1");
    env.conn.jconn.createStatement().execute("create temp table t9_batch (x int)");
    StatementHolder q = env.getStatementHolderForCachedPrepared("select generate_series(1, 5)");
    // Sets a row limit and a timeout on a cached statement, then gives it back to the cache; the
    // limits must not carry over to its next use.
    q.jstmt.setMaxRows(2);
    q.jstmt.setQueryTimeout(7);
    env.dropStatement(env.addStatement(q));
    StatementHolder b = env.getStatementHolderForCachedCallable("insert into t9_batch values (?)");
    b.jstmt.setInt(1, 1);
    b.jstmt.addBatch(); // never executed: the connection is released with the statement open
    // Not dropped: b is still in use, with one batch entry pending, when destroy() releases the
    // connection.
    env.addStatement(b);
    env.destroy();
    assertSame(env, ConnectionPoolManager.reserve("t9reset", 0));
    // generate_series yields 5 rows, so 5 counted rows mean the limit of 2 was cleared.
    ResultSet rs = env.getStatementHolderForCachedPrepared("select generate_series(1, 5)").jstmt.executeQuery();
    int rows = 0;
    while (rs.next()) rows++;
    StatementHolder again = env.getStatementHolderForCachedCallable("insert into t9_batch values (?)");
    again.jstmt.setInt(1, 2);
    again.jstmt.addBatch();
    // Reads the timeout through q, the original statement object, so the check covers the cached
    // object itself. One batch result means the stale batch entry was discarded. Joining all three
    // values in one string shows every one of them when the assertion fails.
    assertEquals("5 rows, timeout 0, 1 update", rows + " rows, timeout " + q.jstmt.getQueryTimeout() + ", "
                 + again.jstmt.executeBatch().length + " update");
  }
}
