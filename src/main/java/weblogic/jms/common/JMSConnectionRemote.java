package weblogic.jms.common;

import java.rmi.Remote;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * The server's side of a connection. A connection consumer is made in the server only, where
 * its pool of sessions lives.
 */
public interface JMSConnectionRemote extends Remote {

  JMSQueueSessionRemote createSession(boolean transacted, int ackMode, JMSSessionCallback callback)
    throws JMSException;

  void start() throws JMSException;

  void stop() throws JMSException;

  void close() throws JMSException;

  ConnectionConsumer createConnectionConsumer(DestinationImpl queue, String selector, ServerSessionPool pool,
                                              int maxMessages) throws JMSException;
}
