package weblogic.iiop;

import weblogic.socket.MessageDispatcher;

/**
 * Makes the dispatcher of an incoming IIOP connection. JVMSocketManager loads its implementation,
 * MessageDispatcherFactoryImpl, by name.
 */
public interface MessageDispatcherFactory {
  MessageDispatcher findOrCreateDispatcher();
}
