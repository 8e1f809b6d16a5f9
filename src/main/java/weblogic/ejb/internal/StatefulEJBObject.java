package weblogic.ejb.internal;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.RemoveException;
import javax.transaction.Transaction;

import weblogic.ejb.extensions.CacheFullException;
import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.LockTimedOutException;
import weblogic.transaction.utils.TxUtils;

/**
 * The EJB object of a stateful session bean, and the base of an entity bean's: one primary key,
 * whose instance its home's cache binds to each call, locked for the caller (its transaction,
 * or its thread outside one) until the call ends, or the transaction, with which the instance
 * is registered. A bean-managed transaction the bean leaves open goes on in its next call.
 */
class StatefulEJBObject extends BaseEJBObject {

  Object primaryKey;
  /** A new instance, cached under the key at the first call. */
  BaseEJBContext ctx;
  private javax.ejb.EJBObject view;

  StatefulEJBObject(EJBHomeImpl home) {
    super(home);
  }

  synchronized javax.ejb.EJBObject view() {
    if (view == null) view = EJBViewHandler.newView(ejbHome, this);
    return view;
  }

  public EJBContext getEJBContext() {
    return ctx;
  }

  public void setEJBContext(javax.ejb.EJBContext c) {
    ctx = (BaseEJBContext) c;
  }

  public void setPrimaryKey(Object pk) {
    primaryKey = pk;
  }

  public Object getPrimaryKey() throws RemoteException {
    return primaryKey;
  }

  /** Of the same home and primary key. */
  public boolean isIdentical(javax.ejb.EJBObject o) {
    BaseEJBObject other = EJBViewHandler.eoOf(o);
    return other instanceof StatefulEJBObject && ((StatefulEJBObject) other).ejbHome == ejbHome
      && primaryKey != null && primaryKey.equals(((StatefulEJBObject) other).primaryKey);
  }

  protected void remove(MethodInfo mi) throws RemoteException, RemoveException {
    try {
      EJBViewHandler.invoke(this, mi, REMOVE, c -> {
        c.removeBean();
        c.removed = true;
        return null;
      });
    } catch (RemoteException | RemoveException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RemoteException(e.toString(), e);
    }
  }

  Object lockOwner(Transaction tx) {
    return getSessionLockClient(tx, ejbHome.usesBeanManagedTx());
  }

  BaseEJBContext getContextForInvoke(MethodInfo mi, int type) throws Exception {
    StatefulEJBCache cache = (StatefulEJBCache) ejbHome.getEJBCache();
    if (ctx == null && ejbHome.isStatefulSessionBean() && !cache.containsPK(primaryKey)) {
      throw new NoSuchObjectException("Bean with primary key: '" + primaryKey + "' has been removed from home: '"
                                      + ejbHome + "'");
    }
    Transaction tx = TxUtils.getTransaction();
    Object owner = lockOwner(tx);
    BaseEJBContext c;
    try {
      c = (BaseEJBContext) cache.bind(this, ctx, owner, (int) ejbHome.getTransactionTimeoutMS());
    } catch (LockTimedOutException | CacheFullException e) {
      throw new RemoteException(e.getMessage(), e);
    }
    ctx = null;
    checkReentrance(c);
    c.busy = true;
    c.owner = owner;
    if (c.beanTx != null) {
      TxUtils.getTransactionManager().resume(c.beanTx);
      c.beanTx = null;
    }
    if (tx != null && c.register(tx) && c instanceof SessionEJBContext) ((SessionEJBContext) c).begun();
    return c;
  }

  /** The transaction completes it: the instance is released after. */
  void postInvokeOurTx(BaseEJBContext c, Transaction tx) throws Exception {
    commit(ejbHome, tx);
  }

  void postInvokeBeanTx(BaseEJBContext c, Transaction tx) throws Exception {
    c.beanTx = TxUtils.getTransactionManager().suspend();
  }

  void postInvokeNoTx(BaseEJBContext c) throws Exception {
    c.release();
  }

  void rollback(BaseEJBContext c, Transaction tx, Throwable t) {
    rollback(ejbHome, tx);
  }

  /** Commits the transaction the container began for a call, counted by the home. */
  static void commit(EJBHomeImpl home, Transaction tx) throws Exception {
    try {
      if (tx == TxUtils.getTransaction()) TxUtils.getTransactionManager().commit();
      else tx.commit();
      home.incrNumberCommitted();
    } catch (Exception e) {
      home.incrNumberRolledBack();
      throw e;
    }
  }

  /** Rolls the transaction back, counted by the home; a failure is only logged. */
  static void rollback(EJBHomeImpl home, Transaction tx) {
    try {
      if (tx == TxUtils.getTransaction()) TxUtils.getTransactionManager().rollback();
      else tx.rollback();
    } catch (Exception e) {
      home.log("Cannot roll back " + tx + ": " + e);
    }
    home.incrNumberRolledBack();
  }
}
