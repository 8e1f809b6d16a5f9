package weblogic.jdbc.common.internal;

import java.sql.Connection;

import weblogic.common.managedobject.ManagedObjectDef;

/**
 * The management view of a plain JDBC connection.
 */
public class ConnectionMOWrapper implements ManagedObjectDef {
  private final Connection conn;

  public ConnectionMOWrapper(Connection conn) {
    this.conn = conn;
  }

  public String toString() {
    return String.valueOf(conn);
  }
}
