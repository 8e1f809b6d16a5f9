package weblogic.service;

import java.lang.reflect.Method;

/**
 * The stub of a service that several servers offer: for each call it picks the server that
 * takes it, its current delegate.
 */
public interface ServiceStub {
  /** Picks the delegate for a call of the method with the arguments. */
  void _wl_loadBalance(Method m, Object[] args);

  Object _wl_getCurrentDelegate();
}
