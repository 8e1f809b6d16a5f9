package weblogic.ejb.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Stack;

import javax.ejb.EJBException;
import javax.ejb.FinderException;

import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.EJBObject;

/**
 * The home of a stateless session bean: a pool of instances, each made with ejbCreate, given to
 * one call at a time and back after it; any EJB object calls any instance.
 */
final class StatelessEJBHome extends EJBHomeImpl {

  private final Stack pool = new Stack();

  StatelessEJBHome() {
    setStatelessSessionBean();
  }

  public EJBContext allocateEJBContext() {
    synchronized (pool) {
      if (!pool.isEmpty()) return (EJBContext) pool.pop();
    }
    SessionEJBContext ctx = new SessionEJBContext(this, allocateBean());
    try {
      ctx.callSetEJBContext();
      Method create = getEJBClass().getMethod("ejbCreate");
      ctx.callback(() -> create.invoke(ctx.bean));
    } catch (InvocationTargetException e) {
      throw new EJBException("ejbCreate of " + this + " failed: " + e.getCause(), (Exception) e.getCause());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new EJBException(e);
    }
    return ctx;
  }

  /** An instance after its call goes back to the pool, unless it is invalid. */
  public void releaseEJBContext(EJBContext c) {
    BaseEJBContext ctx = (BaseEJBContext) c;
    synchronized (pool) {
      if (!ctx.isInvalid() && !pool.contains(ctx)) pool.push(ctx);
    }
  }

  public EJBObject allocateEJBObject() {
    return new StatelessEJBObject(this);
  }

  public EJBObject findSessionByPrimaryKey(Object primaryKey) throws FinderException {
    throw new FinderException("Stateless session beans have no primary key");
  }

  protected javax.ejb.EJBObject wrapEJBObject(javax.ejb.EJBObject eo) {
    return EJBViewHandler.viewOf((BaseEJBObject) eo);
  }

  /** create(): a new EJB object, for a caller the method permits. */
  Object invokeHome(Method m, Object[] args) throws Exception {
    if (!checkAccess(findMethodInfo(MethodInfo.signatureOf(m)))) {
      throw new RemoteException("Security violation: insufficient permission to access method");
    }
    checkIfActive();
    return wrapEJBObject(allocateEJBObject());
  }
}
