/*
 * Picks the context to passivate: the unpinned one with the smallest lastUsed, or null when all
 * are pinned or none are in memory.
 */
package weblogic.ejb.internal;

import java.util.Collection;
import java.util.Iterator;

/**
 * A cache that passivates the inactive instance used longest ago.
 */
final class LRUCache extends BaseCache {

  LRUCache(int capacity, StatefulEJBHome home) {
    super(capacity, home);
  }

  BaseEJBContext victim(Collection inMemory) {
    BaseEJBContext v = null;
    for (Iterator i = inMemory.iterator(); i.hasNext(); ) {
      BaseEJBContext c = (BaseEJBContext) i.next();
      // On equal lastUsed, the strict less-than keeps the one met first.
      if (!c.pinned && (v == null || c.lastUsed < v.lastUsed)) v = c;
    }
    return v;
  }
}
