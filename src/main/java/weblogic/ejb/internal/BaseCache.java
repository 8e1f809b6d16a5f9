package weblogic.ejb.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import weblogic.ejb.extensions.CacheFullException;

/**
 * The instances of a home by primary key: in memory up to a capacity, active while pinned by a
 * call or transaction, inactive (idle since their release) otherwise; or passivated. A bean put
 * in when the cache is full makes room by passivating an inactive one, which the subclass
 * chooses; with none, the put fails with CacheFullException. Passivating a stateful session bean
 * calls its ejbPassivate and keeps its state as bytes, until get brings it back with
 * ejbActivate; what it refers to that is not serializable (its context, views of beans, naming
 * contexts) is kept aside as it is. Passivating an entity bean calls its ejbPassivate and drops it:
 * its next call loads it again.
 */
abstract class BaseCache {

  /** What a passivated bean referred to that is kept aside: its index. */
  private static final class Held implements Serializable {
    final int index;

    Held(int index) {
      this.index = index;
    }
  }

  private final StatefulEJBHome home;
  private int capacity;
  private long uses;
  private final LinkedHashMap inMemory = new LinkedHashMap();
  private final HashMap passivated = new HashMap();

  BaseCache(int capacity, StatefulEJBHome home) {
    this.capacity = capacity;
    this.home = home;
  }

  /** The inactive instance to passivate, or null when all are in use. */
  abstract BaseEJBContext victim(Collection inMemory);

  synchronized int size() {
    return inMemory.size();
  }

  synchronized int getMaxBeansInCache() {
    return capacity;
  }

  synchronized void setMaxBeansInCache(int max) {
    if (max < 1) throw new IllegalArgumentException("A cache holds at least one bean");
    capacity = max;
  }

  synchronized Object[] getBeansInCache() {
    return inMemory.keySet().toArray();
  }

  synchronized boolean isActive(Object pk) {
    BaseEJBContext c = (BaseEJBContext) inMemory.get(pk);
    return c != null && c.pinned;
  }

  synchronized boolean isInActive(Object pk) {
    BaseEJBContext c = (BaseEJBContext) inMemory.get(pk);
    return c != null && !c.pinned;
  }

  synchronized boolean isPassivated(Object pk) {
    return passivated.containsKey(pk);
  }

  synchronized boolean containsPK(Object pk) {
    return inMemory.containsKey(pk) || passivated.containsKey(pk);
  }

  /** Milliseconds since the instance was released; 0 while it is in use or not in memory. */
  synchronized long getTimeSinceIdled(Object pk) {
    return isInActive(pk) ? System.currentTimeMillis() - ((BaseEJBContext) inMemory.get(pk)).idleSince : 0;
  }

  /** The instance of the key, activated if it was passivated; null when there is none. */
  synchronized BaseEJBContext get(Object pk) {
    BaseEJBContext c = (BaseEJBContext) inMemory.get(pk);
    if (c == null) {
      c = (BaseEJBContext) passivated.remove(pk);
      if (c == null) return null;
      try {
        activate(c);
      } catch (Exception e) {
        home.log("Cannot activate " + c + ": " + e);
        return null;
      }
      inMemory.put(pk, c);
      while (inMemory.size() > capacity) {
        ArrayList others = new ArrayList(inMemory.values());
        others.remove(c);
        BaseEJBContext v = victim(others);
        if (v == null) break;
        evict(v);
      }
    }
    used(c);
    return c;
  }

  private void used(BaseEJBContext c) {
    c.lastUsed = ++uses;
    c.referenced = true;
  }

  synchronized void put(BaseEJBContext c) throws CacheFullException {
    if (!inMemory.containsKey(c.primaryKey) && inMemory.size() >= capacity) {
      BaseEJBContext v = victim(inMemory.values());
      if (v == null) throw new CacheFullException("All " + capacity + " beans of " + home + " are in use");
      evict(v);
    }
    inMemory.put(c.primaryKey, c);
    c.idleSince = System.currentTimeMillis();
    used(c);
  }

  synchronized void remove(BaseEJBContext c) {
    if (inMemory.get(c.primaryKey) == c) inMemory.remove(c.primaryKey);
    passivated.remove(c.primaryKey);
  }

  /** The instance was released: it is idle from now on. */
  synchronized void passivate(BaseEJBContext c) {
    c.idleSince = System.currentTimeMillis();
  }

  /** Passivates the inactive instances idle for the time given or longer. */
  synchronized void cacheScrubber(long idleMillis) {
    long now = System.currentTimeMillis();
    for (Iterator i = new ArrayList(inMemory.values()).iterator(); i.hasNext(); ) {
      BaseEJBContext c = (BaseEJBContext) i.next();
      if (!c.pinned && now - c.idleSince >= idleMillis) evict(c);
    }
  }

  private void evict(BaseEJBContext c) {
    inMemory.remove(c.primaryKey);
    if (EJBManagerImpl.cacheDebugProp.getValue()) home.log("Passivating " + c);
    try {
      c.callback(c::passivateBean);
      if (home.isStatefulSessionBean()) {
        c.state = serialize(c);
        c.bean = null;
        passivated.put(c.primaryKey, c);
      }
    } catch (Exception e) {
      home.log("Cannot passivate " + c + ", which is dropped: " + e);
    }
  }

  private byte[] serialize(BaseEJBContext c) throws IOException {
    final ArrayList held = new ArrayList();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes) {
      {
        enableReplaceObject(true);
      }

      protected Object replaceObject(Object o) {
        if (o instanceof Serializable && !(o instanceof Proxy)) return o;
        held.add(o);
        return new Held(held.size() - 1);
      }
    };
    out.writeObject(c.bean);
    out.close();
    c.held = held.toArray();
    return bytes.toByteArray();
  }

  private void activate(final BaseEJBContext c) throws Exception {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.state)) {
      {
        enableResolveObject(true);
      }

      protected Class resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException {
        try {
          return Class.forName(d.getName(), false, home.classLoader);
        } catch (ClassNotFoundException e) {
          return super.resolveClass(d);
        }
      }

      protected Object resolveObject(Object o) {
        return o instanceof Held ? c.held[((Held) o).index] : o;
      }
    };
    c.bean = (javax.ejb.EnterpriseBean) in.readObject();
    c.state = null;
    c.held = null;
    c.callback(c::activateBean);
  }
}
