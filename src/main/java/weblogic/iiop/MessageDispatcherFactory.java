package weblogic.iiop;

import weblogic.socket.MessageDispatcher;

/**
 * Makes the dispatcher of an incoming IIOP connection. Compile-only here: the RMI over IIOP issue
 * implements it.
 */
public interface MessageDispatcherFactory {
  MessageDispatcher findOrCreateDispatcher();
}
