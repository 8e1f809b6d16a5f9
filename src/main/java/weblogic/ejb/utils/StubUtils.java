package weblogic.ejb.utils;

import java.util.IdentityHashMap;

/**
 * The views clients get of server objects: a deployed home's is registered when it is bound.
 */
public final class StubUtils {

  private static final IdentityHashMap stubs = new IdentityHashMap();

  private StubUtils() {}

  /** Registers the view of the object; a null view takes it back. */
  public static synchronized void setStubForObject(Object o, Object stub) {
    if (stub == null) stubs.remove(o);
    else stubs.put(o, stub);
  }

  /** The view of the object, or the object when it has none. */
  public static synchronized Object getStubForObject(Object o) {
    Object stub = stubs.get(o);
    return stub == null ? o : stub;
  }
}
