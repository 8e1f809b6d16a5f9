package weblogic.jdbc.common.internal;

import java.sql.Connection;

import weblogic.common.managedobject.ManagedObjectDef;

/**
 * A pooled JDBC connection, its management view and its state.
 */
public class ConnectionHolder {
  public Connection jconn;
  public ManagedObjectDef jmo;
  public ConnectionState state;
}
