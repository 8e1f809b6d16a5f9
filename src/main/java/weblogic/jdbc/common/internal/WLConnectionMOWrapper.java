package weblogic.jdbc.common.internal;

import weblogic.common.managedobject.ManagedObjectDef;

/**
 * The management view of a driver connection that describes itself.
 */
public class WLConnectionMOWrapper implements ManagedObjectDef {
  private final WLConnectionInfo info;

  public WLConnectionMOWrapper(WLConnectionInfo info) {
    this.info = info;
  }

  public String toString() {
    return String.valueOf(info);
  }
}
