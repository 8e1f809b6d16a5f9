package weblogic.ejb.internal;

import weblogic.common.managedobject.BaseManagedObjectDef;

/**
 * The management view of a deployed home: its name and the transactions it completed.
 */
public class EJBHomeMO implements BaseManagedObjectDef {

  protected final EJBHomeImpl home;

  EJBHomeMO(EJBHomeImpl home) {
    this.home = home;
  }

  public String getName() {
    return home.getJNDINameAsString();
  }

  public long getNumberCommitted() {
    return home.getNumberCommitted();
  }

  public long getNumberRolledBack() {
    return home.getNumberRolledBack();
  }
}
