package weblogic.common.internal;

import java.util.Vector;

import weblogic.common.ResourceException;
import weblogic.common.T3ResourceFactory;

/**
 * A pool of resources its factory makes: it opens its initial ones at once and, when none is free,
 * grows by its increment up to its maximum; past that a reserve waits for a release.
 */
public class ResourceAllocator {

  private final T3ResourceFactory factory;
  private final int maxCapacity;
  private final int capacityIncrement;
  private final Vector all = new Vector();
  private final Vector free = new Vector();

  public ResourceAllocator(T3ResourceFactory factory, int initialCapacity, int maxCapacity,
                           int capacityIncrement) throws ResourceException {
    this.factory = factory;
    this.maxCapacity = maxCapacity;
    this.capacityIncrement = Math.max(1, capacityIncrement);
    grow(initialCapacity);
  }

  private void grow(int n) throws ResourceException {
    for (int i = 0; i < n && all.size() < maxCapacity; i++) {
      Manufacturable r = factory.makeResource();
      r.setResourceAllocator(this);
      all.addElement(r);
      free.addElement(r);
    }
  }

  /** A free resource; null when none became free within waitSecs seconds. */
  public synchronized Manufacturable reserve(int waitSecs) throws ResourceException {
    long end = System.currentTimeMillis() + 1000L * waitSecs;
    while (free.isEmpty()) {
      if (all.size() < maxCapacity) {
        grow(capacityIncrement);
        continue;
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      try {
        wait(left);
      } catch (InterruptedException e) {
        return null;
      }
    }
    Manufacturable r = (Manufacturable) free.elementAt(0);
    free.removeElementAt(0);
    return r;
  }

  /** Takes a reserved resource back. */
  public synchronized void release(Manufacturable r) {
    if (all.contains(r) && !free.contains(r)) {
      free.addElement(r);
      notifyAll();
    }
  }

  /** Every resource of the pool, free or reserved. */
  public synchronized Vector resources() {
    return (Vector) all.clone();
  }

  /** Destroys every resource for good. */
  public void shutdown() {
    Vector rs;
    synchronized (this) {
      rs = resources();
      all.removeAllElements();
      free.removeAllElements();
    }
    for (int i = 0; i < rs.size(); i++) ((Manufacturable) rs.elementAt(i)).destroy(true);
  }
}
