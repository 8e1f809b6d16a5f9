package weblogic.jms.server;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.MessageImpl;

/**
 * A connection consumer of a queue, made in the server: while its connection runs, it loads the
 * queue's matching messages into the sessions of its pool, at most maxMessages at a time. A
 * session acknowledges each message here once its listener has had it.
 */
public final class JMSConnectionConsumer implements ConnectionConsumer {

  private final JMSConnection connection;
  private final ServerSessionPool pool;
  private final int maxMessages;
  private final QueueRegistrations qregs;
  QueuePoolRegistration registration;
  private volatile boolean closed;

  JMSConnectionConsumer(JMSConnection connection, DestinationImpl queue, String selector, ServerSessionPool pool,
                        int maxMessages) throws JMSException {
    this.connection = connection;
    this.pool = pool;
    this.maxMessages = Math.max(1, maxMessages);
    qregs = connection.getManager().getRegistry().find(queue, true);
    qregs.addConnectionConsumer(this, selector);
  }

  public ServerSessionPool getServerSessionPool() {
    return pool;
  }

  int getMaxMessages() {
    return maxMessages;
  }

  boolean isActive() {
    return !closed && connection.isStarted();
  }

  void start() throws JMSException {
    registration.deliverMessages();
  }

  public void acknowledge(MessageImpl m) throws JMSException {
    qregs.acknowledge(m);
  }

  public void close() throws JMSException {
    if (closed) return;
    closed = true;
    synchronized (qregs) {
      qregs.removeConnectionConsumer(this);
    }
    registration.close();
  }
}
