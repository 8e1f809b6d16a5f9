package weblogic.socket;

import java.net.Socket;

/**
 * A connection whose reads the socket muxer does: the muxer places the bytes it reads in the
 * socket's buffer and, once a message is complete, has the socket dispatch it.
 */
public interface MuxableSocket {
  byte[] getBuffer();
  int getBufferOffset();
  void incrementBufferOffset(int n) throws MaxMessageSizeExceededException;
  boolean isMessageComplete();
  void dispatch();
  void endOfStream();
  void hasException(Throwable t);
  /** The socket the connection talks through; the muxer closes it. */
  Socket getSocket();
  /** The socket the muxer reads from. */
  Socket getRawSocket();
  /** Seconds a connection waiting for a message may stay idle; 0 for no limit. */
  int getIdleTimeoutSecs();
  boolean isClosed();
}
