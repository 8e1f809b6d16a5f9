package weblogic.ejb.internal;

import javax.ejb.EJBLocalObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.transaction.Status;

/**
 * The context of an entity bean instance: its state is stored (ejbStore) before the transaction
 * it works in completes.
 */
final class EntityEJBContext extends BaseEJBContext implements EntityContext {

  EntityEJBContext(EJBHomeImpl home, EnterpriseBean bean) {
    super(home, bean);
  }

  void setContext() throws Exception {
    ((EntityBean) bean).setEntityContext(this);
  }

  void activateBean() throws Exception {
    ((EntityBean) bean).ejbActivate();
  }

  void passivateBean() throws Exception {
    ((EntityBean) bean).ejbPassivate();
  }

  void removeBean() throws Exception {
    ((EntityBean) bean).ejbRemove();
  }

  /** Loads its state, the first time and when it may have changed since. */
  void load() throws Exception {
    if (!contextSet) callSetEJBContext();
    if (!activated) {
      activated = true;
      needsRefresh = true;
      callback(this::activateBean);
    }
    if (needsRefresh) {
      needsRefresh = false;
      callback(((EntityBean) bean)::ejbLoad);
    }
  }

  /** Stores its state, unless it has none or is gone. */
  void store() throws Exception {
    if (primaryKey != null && !invalid && !removed) callback(((EntityBean) bean)::ejbStore);
  }

  public void beforeCompletion() {
    syncCallback(() -> {
      if (tx.getStatus() == Status.STATUS_ACTIVE) store();
    });
  }

  public EJBLocalObject getEJBLocalObject() {
    throw new IllegalStateException("Beans have no local object");
  }
}
