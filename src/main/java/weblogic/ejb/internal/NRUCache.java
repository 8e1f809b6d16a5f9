package weblogic.ejb.internal;

import java.util.Collection;
import java.util.Iterator;

/**
 * A cache that passivates an inactive instance not used recently: the first, in the order they
 * came in, not used since the cache last looked. Each one looked at loses its mark, so when all
 * were used the first is taken.
 */
final class NRUCache extends BaseCache {

  NRUCache(int capacity, StatefulEJBHome home) {
    super(capacity, home);
  }

  BaseEJBContext victim(Collection inMemory) {
    BaseEJBContext first = null;
    for (Iterator i = inMemory.iterator(); i.hasNext(); ) {
      BaseEJBContext c = (BaseEJBContext) i.next();
      if (c.pinned) continue;
      if (!c.referenced) return c;
      c.referenced = false;
      if (first == null) first = c;
    }
    return first;
  }
}
