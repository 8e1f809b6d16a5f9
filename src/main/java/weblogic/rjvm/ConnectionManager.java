package weblogic.rjvm;

import weblogic.socket.MessageDispatcher;

/**
 * The connections to other JVMs. Compile-only here: the RJVM issue makes it.
 */
public final class ConnectionManager {

  private ConnectionManager() {}

  public static MessageDispatcher create(Object peer) {
    throw new UnsupportedOperationException("JVM connections are not available yet");
  }
}
