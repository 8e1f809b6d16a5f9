package weblogic.ejb.internal;

import javax.transaction.Transaction;

import weblogic.transaction.utils.TxUtils;

/**
 * The EJB object of an entity bean: its instance is locked by its caller's transaction (or
 * thread, outside one) and loads its state before a call when it may have changed; outside a
 * transaction it stores it after the call. With no primary key yet, it calls an instance of no
 * identity: a create's, which then takes the key ejbCreate gave, or a finder's.
 */
final class EntityEJBObject extends StatefulEJBObject {

  EntityEJBObject(EJBHomeImpl home) {
    super(home);
  }

  Object lockOwner(Transaction tx) {
    return getEntityLockClient(tx);
  }

  BaseEJBContext getContextForInvoke(MethodInfo mi, int type) throws Exception {
    if (primaryKey == null) {
      BaseEJBContext c = (BaseEJBContext) ejbHome.allocateEJBContext();
      c.eo = this;
      c.owner = lockOwner(TxUtils.getTransaction());
      c.callSetEJBContext();
      c.busy = true;
      return c;
    }
    EntityEJBContext c = (EntityEJBContext) super.getContextForInvoke(mi, type);
    c.load();
    return c;
  }

  /** ejbCreate gave the key: the instance serves it, cached when there is room, in the call's transaction. */
  void created(BaseEJBContext c, Object pk) throws Exception {
    primaryKey = pk;
    c.primaryKey = pk;
    c.activated = true;
    StatefulEJBCache cache = (StatefulEJBCache) ejbHome.getEJBCache();
    BaseEJBContext cached = cache.attemptFinderCtxCacheInsertion(c, c.owner, pk);
    if (cached != c) { // an instance of an earlier bean of the key, which goes
      cached.removed = true;
      cache.releaseEJBContext(cached, c.owner);
      cache.attemptFinderCtxCacheInsertion(c, c.owner, pk);
    }
    Transaction tx = TxUtils.getTransaction();
    if (tx != null) c.register(tx);
  }

  void postInvokeNoTx(BaseEJBContext c) throws Exception {
    ((EntityEJBContext) c).store();
    c.release();
  }
}
