package weblogic.jdbc.common.internal;

import java.sql.PreparedStatement;

/**
 * A prepared or callable statement, and its slot when it belongs to the connection's cache.
 */
public class StatementHolder {
  public boolean isCached;
  public PreparedStatement jstmt;
  public int cacheIndex;
}
