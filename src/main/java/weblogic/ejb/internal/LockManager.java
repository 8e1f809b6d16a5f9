package weblogic.ejb.internal;

import java.rmi.NoSuchObjectException;
import java.util.HashMap;

import weblogic.ejb.extensions.LockTimedOutException;

/**
 * One lock per primary key, held by an owner (a transaction, a thread, or the lock object of
 * bean-managed transactions) until it unlocks it: its owner takes it again at once, others wait
 * for it up to their timeout in milliseconds (0: no wait). A key's lock stays until the key is
 * removed; its waiters then get NoSuchObjectException.
 */
final class LockManager {

  private static final class Lock {
    Object owner;
    int waiters;
    boolean removed;
  }

  private final HashMap locks = new HashMap();

  synchronized int countWaiters(Object pk) {
    Lock l = (Lock) locks.get(pk);
    return l == null ? 0 : l.waiters;
  }

  /** Locks the key if it has a lock; NoSuchObjectException if not. */
  void lockIfExists(Object pk, Object owner, int timeoutMillis) throws NoSuchObjectException, LockTimedOutException {
    lock(pk, owner, timeoutMillis, false);
  }

  /** Locks the key, making its lock if it has none. */
  void lock(Object pk, Object owner, int timeoutMillis) throws NoSuchObjectException, LockTimedOutException {
    lock(pk, owner, timeoutMillis, true);
  }

  private synchronized void lock(Object pk, Object owner, int timeoutMillis, boolean make)
    throws NoSuchObjectException, LockTimedOutException {
    Lock l = (Lock) locks.get(pk);
    if (l == null) {
      if (!make) throw new NoSuchObjectException("No bean with primary key " + pk);
      l = new Lock();
      locks.put(pk, l);
    }
    long end = System.currentTimeMillis() + timeoutMillis;
    while (l.owner != null && l.owner != owner) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) throw new LockTimedOutException("The bean with primary key " + pk + " is in use by " + l.owner);
      l.waiters++;
      try {
        wait(left);
      } catch (InterruptedException e) {
        throw new LockTimedOutException("Interrupted waiting for the bean with primary key " + pk);
      } finally {
        l.waiters--;
      }
      if (l.removed) throw new NoSuchObjectException("The bean with primary key " + pk + " has been removed");
    }
    l.owner = owner;
  }

  synchronized void unlock(Object pk, Object owner) {
    Lock l = (Lock) locks.get(pk);
    if (l != null && l.owner == owner) {
      l.owner = null;
      notifyAll();
    }
  }

  synchronized void remove(Object pk, Object owner) {
    Lock l = (Lock) locks.remove(pk);
    if (l != null) {
      l.removed = true;
      notifyAll();
    }
  }
}
