package weblogic.ejb.internal;

import java.lang.reflect.Method;
import java.rmi.server.UID;

import javax.ejb.ObjectNotFoundException;

import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.EJBObject;
import weblogic.time.common.TimeTriggerException;

/**
 * The home of a stateful session bean, and the base of an entity bean's: each instance serves
 * one EJB object (one primary key) and stays in the home's StatefulEJBCache, guarded by its
 * lock manager. A stateful session bean is created under a new key, then passivated when the
 * cache needs its room or it has been idle longer than the idle timeout.
 */
class StatefulEJBHome extends EJBHomeImpl {

  private final LockManager lockManager = new LockManager();
  private int cacheType;

  StatefulEJBHome() {
    setStatefulSessionBean();
  }

  /** Makes the cache the descriptor describes. */
  protected void setup() throws Exception {
    cacheType = getBeanDescriptor().getCacheDescriptor().getCacheType();
    setEJBCache(new StatefulEJBCache(this, getBeanDescriptor(), false));
  }

  StatefulEJBCache cache() {
    return (StatefulEJBCache) getEJBCache();
  }

  /** 1 for an LRU cache, else NRU. */
  int getCacheType() {
    return cacheType;
  }

  LockManager getLockManager() {
    return lockManager;
  }

  /** 0: an instance released is idle from then on, until its cache passivates it. */
  int getPassivationStrategy() {
    return 0;
  }

  public EJBContext allocateEJBContext() {
    return new SessionEJBContext(this, allocateBean());
  }

  /** An instance that has left its key or its cache is dropped. */
  public void releaseEJBContext(EJBContext ctx) {
  }

  public EJBObject allocateEJBObject() {
    return new StatefulEJBObject(this);
  }

  public EJBObject findSessionByPrimaryKey(Object primaryKey) throws ObjectNotFoundException {
    if (!cache().containsPK(primaryKey)) {
      throw new ObjectNotFoundException("No bean with primary key: '" + primaryKey + "' in home: '" + this + "'");
    }
    EJBObject eo = allocateEJBObject();
    ((StatefulEJBObject) eo).setPrimaryKey(primaryKey);
    return eo;
  }

  protected javax.ejb.EJBObject wrapEJBObject(javax.ejb.EJBObject eo) {
    return EJBViewHandler.viewOf((BaseEJBObject) eo);
  }

  public String getStatefulSessionKey() {
    return new UID().toString();
  }

  /** A create method: a new instance under a new key runs its ejbCreate with the arguments. */
  Object invokeHome(Method m, Object[] args) throws Exception {
    BaseEJBContext ctx = cache().createNewCtx(getStatefulSessionKey());
    Method create = getEJBClass().getMethod("ejbCreate", m.getParameterTypes());
    EJBViewHandler.invoke(ctx.eo, findMethodInfo(MethodInfo.signatureOf(m)), MethodConstants.CREATE,
                          c -> create.invoke(c.bean, args));
    return wrapEJBObject(ctx.eo);
  }

  public long getScrubInterval() {
    return cache().getScrubInterval();
  }

  public void setScrubInterval(long millis) throws TimeTriggerException {
    cache().setScrubInterval(millis);
  }
}
