package weblogic.iiop;

import weblogic.socket.MessageDispatcher;

/**
 * Gives each IIOP connection the server accepts an end point of its own.
 */
public class MessageDispatcherFactoryImpl implements MessageDispatcherFactory {
  public MessageDispatcher findOrCreateDispatcher() {
    return new EndPointImpl(ConnectionManager.getConnectionManager(), null);
  }
}
