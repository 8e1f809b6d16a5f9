/*
 * Wraps the server's connection object. Sessions made here are kept in a vector, so close() can
 * close each one before it closes the remote connection, and each SessionImpl removes itself from
 * that vector when it is closed. start, stop and close go straight to the remote. The client ID
 * and the exception listener are held only on this side, and SessionImpl calls that listener when
 * the server pushes an exception.
 */
package weblogic.jms.client;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import weblogic.jms.common.JMSConnectionRemote;

/**
 * A connection to the server's JMS. Connection consumers are made in the server only, where
 * their pool of sessions lives.
 */
public final class ConnectionImpl implements QueueConnection {

  private final JMSConnectionRemote remote;
  /**
   * Sessions still open. close() loops over a toArray() copy, because each SessionImpl.close()
   * calls removeSession and shrinks this vector during the loop.
   */
  private final Vector sessions = new Vector();
  private String clientID;
  private ExceptionListener exceptionListener;

  ConnectionImpl(JMSConnectionRemote remote) {
    this.remote = remote;
  }

  JMSConnectionRemote remote() {
    return remote;
  }

  void removeSession(SessionImpl s) {
    sessions.remove(s);
  }

  public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException {
    SessionImpl s = new SessionImpl(this, transacted, ackMode);
    sessions.add(s);
    return s;
  }

  public Session createSession(boolean transacted, int ackMode) throws JMSException {
    return createQueueSession(transacted, ackMode);
  }

  public String getClientID() {
    return clientID;
  }

  public void setClientID(String id) throws JMSException {
    // The ID can be given only once: any call after a non-null ID was stored fails. A first call
    // with null leaves it open to be set again.
    if (clientID != null) throw new IllegalStateException("The client id is set");
    clientID = id;
  }

  public ConnectionMetaData getMetaData() {
    // A new metadata object is made on each call; it holds no state of its own.
    return new ConnectionMetaDataImpl();
  }

  public ExceptionListener getExceptionListener() {
    return exceptionListener;
  }

  public void setExceptionListener(ExceptionListener l) {
    exceptionListener = l;
  }

  public void start() throws JMSException {
    remote.start();
  }

  public void stop() throws JMSException {
    remote.stop();
  }

  public void close() throws JMSException {
    for (Object s : sessions.toArray()) ((SessionImpl) s).close();
    remote.close();
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String selector, ServerSessionPool pool,
                                                     int maxMessages) throws JMSException {
    // A remote whose class is a dynamic proxy is refused here. Per the class comment, the
    // consumer's session pool exists only when the connection is made inside the server.
    if (Proxy.isProxyClass(remote.getClass())) throw new IllegalStateException("Connection consumers are made in the server only");
    return remote.createConnectionConsumer(SessionImpl.queue(queue), selector, pool, maxMessages);
  }

  public ConnectionConsumer createConnectionConsumer(Destination d, String selector, ServerSessionPool pool,
                                                     int maxMessages) throws JMSException {
    // queue(d) rejects anything that is not the server's DestinationImpl, null included, with
    // InvalidDestinationException before the Queue overload runs.
    return createConnectionConsumer(SessionImpl.queue(d), selector, pool, maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic t, String name, String selector,
                                                            ServerSessionPool pool, int maxMessages) throws JMSException {
    throw new IllegalStateException("Topics are not served");
  }
}
