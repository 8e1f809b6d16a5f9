package weblogic.ejb.internal;

import java.rmi.RemoteException;

import javax.transaction.Transaction;

import weblogic.ejb.extensions.EJBContext;

/**
 * The EJB object of a stateless session bean: each call takes an instance of the home's pool.
 */
final class StatelessEJBObject extends BaseEJBObject {

  private javax.ejb.EJBObject view;

  StatelessEJBObject(EJBHomeImpl home) {
    super(home);
  }

  synchronized javax.ejb.EJBObject view() {
    if (view == null) view = EJBViewHandler.newView(ejbHome, this);
    return view;
  }

  public EJBContext getEJBContext() {
    return null;
  }

  public void setEJBContext(javax.ejb.EJBContext ctx) {
  }

  public void setPrimaryKey(Object primaryKey) {
  }

  public Object getPrimaryKey() throws RemoteException {
    throw new RemoteException("Session beans have no primary key");
  }

  /** All EJB objects of a stateless home are identical. */
  public boolean isIdentical(javax.ejb.EJBObject o) {
    BaseEJBObject other = EJBViewHandler.eoOf(o);
    return other instanceof StatelessEJBObject && ((StatelessEJBObject) other).ejbHome == ejbHome;
  }

  protected void remove(MethodInfo mi) {
  }

  BaseEJBContext getContextForInvoke(MethodInfo mi, int type) {
    BaseEJBContext ctx = (BaseEJBContext) ejbHome.allocateEJBContext();
    ctx.eo = this;
    ctx.busy = true;
    return ctx;
  }

  void postInvokeOurTx(BaseEJBContext ctx, Transaction tx) throws Exception {
    try {
      StatefulEJBObject.commit(ejbHome, tx);
    } finally {
      ctx.release();
    }
  }

  /** A stateless bean must complete its transaction in the method that began it. */
  void postInvokeBeanTx(BaseEJBContext ctx, Transaction tx) throws Exception {
    rollback(ctx, tx, null);
    throw new RemoteException("Stateless session bean " + ejbHome + " left " + tx + " open; it was rolled back");
  }

  void postInvokeNoTx(BaseEJBContext ctx) {
    ctx.release();
  }

  void rollback(BaseEJBContext ctx, Transaction tx, Throwable t) {
    StatefulEJBObject.rollback(ejbHome, tx);
    if (ctx != null) ctx.release();
  }
}
