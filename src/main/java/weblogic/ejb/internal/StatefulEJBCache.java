package weblogic.ejb.internal;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.ObjectNotFoundException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import weblogic.deployment.descriptors.IllegalValueException;
import weblogic.ejb.deployment.dd.BeanDescriptor;
import weblogic.ejb.deployment.dd.CacheDescriptor;
import weblogic.ejb.extensions.CacheFullException;
import weblogic.ejb.extensions.EJBCache;
import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.EJBHome;
import weblogic.ejb.extensions.EJBObject;
import weblogic.ejb.extensions.LockTimedOutException;
import weblogic.logging.LogOutputStream;
import weblogic.rmi.internal.OIDManager;
import weblogic.t3.srvr.T3Srvr;
import weblogic.time.common.Schedulable;
import weblogic.time.common.ScheduledTriggerDef;
import weblogic.time.common.TimeTriggerException;
import weblogic.time.common.Triggerable;
import weblogic.transaction.utils.TxUtils;
import weblogic.utils.PlatformConstants;
import weblogic.utils.StackTraceUtils;

/**
 * Caches stateful session contexts by primary key. It guards each key with the home's LockManager
 * and periodically scrubs idle entries. A context is either cached, pinned and locked by its
 * owner, or uncached and detached from its EO.
 */
public class StatefulEJBCache
    implements EJBCache, Triggerable, Schedulable, PlatformConstants
{
    private final static boolean debug   = false;
    private final static boolean verbose = EJBManagerImpl.cacheDebugProp.getValue();
    private StatefulEJBHome             ejbHome;
    private LogOutputStream             logStream;
    private BaseCache                   cache;
    private LockManager                 lockManager;
    private long                        maxEverSize;
    private ScheduledTriggerDef         scrubTimer;

    public StatefulEJBCache() {
        logStream = new LogOutputStream("StatefulEJBCache");
    }

    public StatefulEJBCache(EJBHome home, BeanDescriptor bd,
        boolean isKeepAlive) {
        // Creates the log stream before setup, which may log a scheduling failure.
        this();
        setup(home, bd, isKeepAlive);
    }

    public void setup(EJBHome home, BeanDescriptor bd, boolean isKeepAlive)
    {
        this.ejbHome = (StatefulEJBHome) home;
        CacheDescriptor cd = bd.getCacheDescriptor();
        int cacheCapacity;

        try {
            cacheCapacity = cd.getMaxBeansInCache();
        } catch (IllegalValueException ive) {
            throw new weblogic.utils.AssertionError(ive);
        }
        try {
                // Multiplies as long, so a large seconds value cannot overflow int. For example,
                // 600 s gives 600000 ms. This replaces the 300000 ms (5 minute) field default.
                scrubIntervalMillis = cd.getIdleTimeoutSeconds() * 1000L;
        } catch (IllegalValueException ive) {
            throw new weblogic.utils.AssertionError(ive);
        }
        try {
            // An interval of 0 means no scrub timer at all. If scheduling fails, it is only logged
            // and the cache works without scrubbing.
            if (scrubIntervalMillis != 0) {
                scrubTimer = T3Srvr.getT3Srvr().getT3Services().time()
                    .getScheduledTrigger(this, this);
                scrubTimer.setDaemon(true);
                scrubTimer.schedule();
                scrubCount=0;
            }
        } catch (TimeTriggerException e) {
            log("error in setup for StatefulEJBCache:\n "+
                    StackTraceUtils.throwable2StackTrace(e));
        }

        // Create the cache that we will use; cache type 1 is LRU
        if (ejbHome.getCacheType() == 1) {
            // Capacity comes from the descriptor. A descriptor that cannot be read fails setup
            // with an AssertionError.
            this.cache = new LRUCache(cacheCapacity, ejbHome);
        } else {
            // this is the (default) NRU cache-type
            this.cache = new NRUCache(cacheCapacity, ejbHome);
        }

        lockManager = ejbHome.getLockManager();
    }

    /**
     * @return number of beans currently in cache.
     */
    public int getSize() {
        int s= cache.size();
        // The high-water mark only grows when getSize is called, so it reflects observed sizes.
        if (s > maxEverSize) {
            maxEverSize = s;
        }

        return s;
    }

    /**
     * Maximum size this cache has grown to.
     *
     * @return Maximum number of beans in cache.
     */
    public long getMaxUsedSize() { return maxEverSize; }

    /**
     * @return number of beans this cache can hold.
     */
    public int getCapacity() {return cache.getMaxBeansInCache();}

    /**
     * Change the number of beans this cache can hold.
     */
    public void setCapacity(int newSize) {
        // Shrinking below the recorded maximum resets it, so later getSize calls rebuild it
        // against the new capacity.
        if (newSize < maxEverSize) {
            maxEverSize=0;
        }
        cache.setMaxBeansInCache(newSize);
    }

    public Object[] getBeansInCache()  {
        return cache.getBeansInCache();
    }

    boolean isActive(Object primaryKey) {
        return cache.isActive(primaryKey);
    }

    boolean isInActive(Object primaryKey) {
        return cache.isInActive(primaryKey);
    }

    boolean isPassivated(Object primaryKey) {
        return cache.isPassivated(primaryKey);
    }

    boolean containsPK(Object primaryKey) {
        return cache.containsPK(primaryKey);
    }

    long getTimeSinceIdled(Object primaryKey) {
        return cache.getTimeSinceIdled(primaryKey);
    }

    int countWaiters(Object primaryKey) {
        return lockManager.countWaiters(primaryKey);
    }

    private void log(String msg) {

        logStream.info(msg);

    }

    /**
     * Return the EJBHome the instances in this cache are associated with.
     */
    public EJBHome getEJBHome() {
        return this.ejbHome;
    }

    /**
     * Clear the EJBContext and remove it from the EJBObject so that
     * the GC can do its thing
     */
    private void clearEo( BaseEJBContext ctx ) {

        try {
            // Breaks the EO-to-context link of a context that will not be cached. A
            // RemoteException is not expected for this local EO.
            EJBObject eo = (EJBObject) ctx.getEJBObject();
            eo.setEJBContext(null);

        } catch (RemoteException rex) {
            throw new weblogic.utils.AssertionError("Impossible " + rex);
        }
    }

    /**
     *  We have an instance that needs to be attached to a the primary
     *  key pk.  To do that we need a new eo and ctx.
     */
    public BaseEJBContext createNewCtx(Object pk) {

        StatefulEJBObject eo = (StatefulEJBObject) ejbHome.allocateEJBObject();
        BaseEJBContext ctx = (BaseEJBContext) ejbHome.allocateEJBContext();

        // Both links are set before callSetEJBContext, so the instance receives a context already
        // tied to its key and EO.
        eo.setPrimaryKey(pk);
        ctx.setPrimaryKey(pk);
        ctx.setEJBObject(eo);
        eo.setEJBContext(ctx);
        ctx.callSetEJBContext(); // call the instance's setEJBContext

        return ctx;
    }

    /**
     *  A finder will have the pk and the owner but not the eo.  The
     *  implementation of this method will need to determine which eo
     *  will be returned, either an existing one from the cache or a new
     *  one created here.  The gotcha here is that multiple threads may not
     *  be able to get a lock on the instance where we need to remember
     *  they all have the same primary key!
     *  <p>
     *  This is the way it works for stateful session beans.
     *  <ol>
     *  <li> attempt to get the lock without waiting
     *  <li> look up whether a context already exists. if not, create one
     *       and attempt to cache it.
     *  <li> if the lock could not be obtained, return a new context that
     *       is not cached.
     *  </ol>
     *  @param pk primary key
     *  @param owner the owner
     *  @return the EJBCtx, or null if the bean has been deleted.
     */
    public BaseEJBContext getFinderContext(Object pk, Object owner)
        throws  ObjectNotFoundException, RemoteException
    {
        BaseEJBContext ctx;
        if (pk == null) throw new ObjectNotFoundException("primaryKey cannot be null");

        // this block protects creation of the ctx
        synchronized(this) {
            try {
                // Timeout 0 means no waiting. If the key has no lock, NoSuchObjectException makes
                // this method return null. If another owner holds the lock, the caller gets a
                // fresh context that is not cached.
                lockManager.lockIfExists(pk, owner, 0);
                ctx = cache.get(pk);
                if (ctx == null) {
                    ctx = createNewCtx(pk);
                    // Attempt to cache it.
                    try {
                        cache.put(ctx);
                    } catch (CacheFullException cfe) {
                        // Handle cache full exception.
                        // unlock and unbind the EO and return
                        lockManager.unlock(pk, owner);
                        // The lock was taken above but the context cannot be cached. Release the
                        // lock first, so an uncached context never holds one.
                        clearEo( ctx );
                        ctx.setCached(false);
                    // give back, without a cached ctx
                        return ctx;
                    }
                }
                // Every cached context handed out is pinned. Unbind balances this with unpin.
                ctx.pin();           // returned to the user
                ctx.setCached(true);
            } catch ( NoSuchObjectException nsoe) {
                return null;
            } catch ( LockTimedOutException lto ) {
                // Lock not obtained, so nothing for this key may be touched. The new context is
                // detached from its EO and marked uncached, so unbind only releases it and never
                // unlocks.
                ctx = createNewCtx(pk);
                clearEo( ctx );
                ctx.setCached(false);
                // we need to actually recreate the
                // context here.
                return ctx;

            }

        }
        return ctx;
    }

    /**
        Here we have to try to cache the context we return from a finder.
        We still need to observe the locking
        strategy, since that is what happens in the getEJBContext op, but
        no wait is allowed for the lock.
        If the cache is full or the lock is not obtained, we use the
        context, but do not cache it.
        @return the context to give back to the caller.  If we had to
        reuse an existing context, we return the existing one.
     */
    public BaseEJBContext attemptFinderCtxCacheInsertion(
        // the context that needs to be handled
        BaseEJBContext ctx,
        // the owner
        Object owner,
        // the primary key, not in the the context!
        Object pk) {

        BaseEJBContext ret = null;
        try {
            // Acquires the lock with no wait before taking the monitor. A lock that is already
            // held goes to the LockTimedOutException branch below.
            lockManager.lock(pk, owner, 0);
            synchronized (this) {
                // there might already be something cached for this key
                ret = cache.get(pk);
                // Another thread may have cached a context for this key first. That one is
                // returned instead of ctx, so callers must use the return value.
                if (ret != null) {
                    ret.pin();
                    return ret;
                } else {
                    // still not in cache, but we might have room
                    try {
                        cache.put(ctx);

                        // Caching is okay, so pin the context and
                        // update its cached status (likely not needed here)
                        ctx.pin();       // We'll return this to go to the ejb
                        ctx.setCached(true);

                        return ctx;
                    } catch (CacheFullException cfe) {
                        // Handle cache full exception.

                        // Unlock it because we won't need the lock,
                        // then cleanup what we created
                        // and then return it with its cached status
                        // set to false
                        lockManager.unlock(pk, owner);
                        ctx.setCached(false);
                        clearEo(ctx);
                        return ctx;

                    }
                }
            }
        } catch (NoSuchObjectException nsoe) {
            // With a zero timeout a missing lock is treated as impossible here.
            throw new weblogic.utils.AssertionError(
                "Lock removed while we waited, but we set NO_WAIT");
        } catch (LockTimedOutException lto) {
            ctx.setCached(false);
            clearEo(ctx);
            return ctx;
        }
    }

    /**
     * Finder, but no result.
     */
    public BaseEJBContext getEJBContext(Object pk, Object owner)
        throws  ObjectNotFoundException, RemoteException
    {
        BaseEJBContext ctx = null;
        ctx = getFinderContext(pk, owner);
        // Null means getFinderContext found no lock for the key. The retry uses lock, not
        // lockIfExists, and may return a different context than the one created.
        if (ctx != null) return ctx;
        else {
                // ctx is created here, but if caching fails it
                // is cleared from its EO again
                ctx = createNewCtx(pk);
                ctx = attemptFinderCtxCacheInsertion(ctx, owner, pk);
        }
        return ctx;
    }

    /** cleanup after find, finder or invoke  */
    public void releaseEJBContext(
            BaseEJBContext ctx, Object owner) {

        EJBObject eo = (EJBObject)ctx.getEJBObject();
        unbind(eo, ctx, owner);
    }


    /**
     * Here a fresh EO is associated with an EJBContext and that refers
     * to a point in the cache.  The EO was not in the cache, but the
     * context may have been created here and inserted.
     *
     * This is value based, so there is the potential to leak EJBContext,
     * Creating many EJBObjects that do not ever get released seems as
     * bad as leaking EJBContexts also.
     */
    private synchronized BaseEJBContext getCtxForPrimaryKey(
            StatefulEJBObject eo, BaseEJBContext ctx, Object owner)
        throws  CacheFullException
        {
        BaseEJBContext fctx = null;
        Object key = null;
        try {
            key = eo.getPrimaryKey();
        } catch (RemoteException remex) {
            // this is impossible as we know it is StatefulEJBObject here.
            remex.printStackTrace();
            throw new weblogic.utils.AssertionError(
                        "Received unexpected RemoteException");
        }

        // only try and get a context if one was not passed to us
        if (ctx == null) {
            // A context passed in is put into the cache under the EO's key without checking the
            // cache. Only a null ctx triggers a lookup.
            fctx = cache.get(key);
        }
        if (fctx == null) {
            if (ctx != null) {
                fctx = ctx;
            } else {
                fctx = (BaseEJBContext) ejbHome.allocateEJBContext();
            }
            fctx.setPrimaryKey(key);
            // caching can fail with CacheFullException.
            cache.put(fctx);
        }
        // Both found and newly cached contexts are pinned and flagged cached, matching the unpin
        // in unbind.
        fctx.pin();
        fctx.setCached(true);
        return fctx;
    }

    /**
     * Also need to pass pk, context, and the eo so these can
     * be compared.  This eo came into this method
     * from the instance.  That we need to use it rather than recreate it
     * is important to track.
     */
    public EJBContext bind(EJBObject eo, EJBContext context, Object owner, int timeout)
        throws CacheFullException, LockTimedOutException, RemoteException
    {
        BaseEJBContext ctx = (BaseEJBContext)context;
        StatefulEJBObject seo = (StatefulEJBObject)eo;

        Object pk=seo.getPrimaryKey();
        // Now lock at the cache level
        try {
            // The key is locked before the cache is touched. If caching then fails with
            // CacheFullException, the lock is released below, so the key is not left locked.
            lockManager.lock(pk, owner, timeout);
        } catch (LockTimedOutException lto) {
            // do nothing, we want to throw this anyway
            throw lto;
        } catch (NoSuchObjectException nsoe) {
            // Rethrown with the key and home added to the message.
            throw new NoSuchObjectException("Bean with primary key: '" +
                pk + "' has been deleted from home: '" + ejbHome + "'");
        }
        try {
            // now get the context from the cache
            // It will be returned pinned or created new (and pinned).
            BaseEJBContext ret = getCtxForPrimaryKey(seo, ctx, owner);
            // The caller's EO is attached even to a context taken from the cache.
            ret.setEJBObject( seo );
            return ret;
        } catch (CacheFullException cfe) {
            lockManager.unlock(pk,owner);
            // handle cache full
            throw cfe;
        }
    }

    /**
     * If called the instance was not cached in the sense that we ensure
     * that calls to find* return the same instance.  However, this could
     * be used to migrate state to from us to the pool.
     */
    public synchronized void unbind(EJBObject eo, EJBContext eoCtx, Object owner)
    {

        BaseEJBContext ctx = (BaseEJBContext)eoCtx;
        Object pk=ctx.getPrimaryKey();

        // Uncached contexts never hold the key's lock, so they are released without unpin or
        // unlock.
        if ( ctx.isCached() == false ) {
            // not an exceptional case, e.g., caching failed or
            // stateless case.
            ejbHome.releaseEJBContext(ctx);
            return;
        }

        ctx.unpin();

        if (ctx.isRemoved() || ctx.isInvalid()) {
            cache.remove(ctx);
            OIDManager.getOIDManager().release(ctx.eo); // what its handles kept exported
            if (ctx.isRemoved()) {
                // Only a removed bean drops its lock entry. An invalid one keeps it and is just
                // unlocked at the end.
                lockManager.remove(pk,owner);
            }
            ejbHome.releaseEJBContext(ctx);

        } else if (ejbHome.getPassivationStrategy()==0) {
            // Per container.
            // Even for default transactions, we haven't made the instance
            // inactive yet this early in the game, so we need to call
            // passivate here.
            cache.passivate(ctx);
        } else {
            // Here for the other passivation strategies:
            int transState = javax.transaction.Status.STATUS_NO_TRANSACTION;
            // If the status cannot be read, it counts as no transaction, which allows the refresh
            // mark below.
            try {
                Transaction tx = TxUtils.getTransaction();
                if (tx != null) {
                    transState = tx.getStatus();
                }
            } catch (SystemException se) {
            }

            // Mark for refresh only when caching is not okay and no
            // transaction is active, preparing or prepared.
            if (ejbHome.isCachingOkay() == false &&
                transState !=javax.transaction.Status.STATUS_ACTIVE &&
                transState !=javax.transaction.Status.STATUS_PREPARING &&
                transState !=javax.transaction.Status.STATUS_PREPARED) {
                ctx.setNeedsRefresh(true);
            }
        }

        // Runs on every cached path, including the removed case after lockManager.remove.
        lockManager.unlock(pk,owner);
    }


    private long scrubIntervalMillis = 300000;
    private int scrubCount;

    /**
     * The next scrub is one interval after the reference time, e.g. 1000 + 300000 = 301000.
     */
    public long schedule(long referenceTime) {
        return referenceTime + scrubIntervalMillis;
    }
    public long getScrubInterval() {return scrubIntervalMillis;}
    /**
     * Rescheduling happens only if a timer already exists. A cache set up with interval 0 gets no
     * timer later. Setting 0 cancels the current timer without a replacement.
     */
    public void setScrubInterval(long newScrubInterval)
        throws TimeTriggerException {
        scrubIntervalMillis=newScrubInterval;
        if (scrubTimer != null) {
            scrubTimer.cancel();
            if (scrubIntervalMillis!=0) {
                scrubTimer = T3Srvr.getT3Srvr().getT3Services().time()
                    .getScheduledTrigger(this, this);
                scrubTimer.setDaemon(true);
                scrubTimer.schedule();
            }
        }
    }

    /**
     * Synchronized on the same monitor as unbind and the context lookups, so scrubbing never
     * interleaves with them.
     */
    public synchronized void trigger(Schedulable sd) {
        cache.cacheScrubber(scrubIntervalMillis);
    }
}
