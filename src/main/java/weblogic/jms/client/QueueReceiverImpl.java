package weblogic.jms.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.MessageImpl;

/**
 * A consumer of a queue. A receive asks the server for one message and waits for it to be
 * pushed; one pushed after the receive gave up is refused and goes back to the queue. A
 * listener is given each message pushed, in the thread that pushes it.
 */
public final class QueueReceiverImpl implements QueueReceiver {

  private static final long NEVER = Long.MAX_VALUE, NO_WAIT = Long.MAX_VALUE - 1;

  private final SessionImpl session;
  private final DestinationImpl queue;
  private final String selector;
  final int id;
  private MessageListener listener;
  private boolean waiting;
  private boolean closed;
  private MessageImpl arrived;

  QueueReceiverImpl(SessionImpl session, DestinationImpl queue, String selector) throws JMSException {
    this.session = session;
    this.queue = queue;
    this.selector = selector;
    id = session.remote().createConsumer(queue, selector, false);
  }

  public Queue getQueue() { return queue; }
  public String getMessageSelector() { return selector; }
  public MessageListener getMessageListener() { return listener; }
  public Message receive() throws JMSException { return receive(NEVER); }
  public Message receiveNoWait() throws JMSException { return receive(NO_WAIT); }

  public void setMessageListener(MessageListener l) throws JMSException {
    listener = l;
    session.remote().setListener(id, l != null);
  }

  public Message receive(long timeout) throws JMSException {
    long t = timeout <= 0 ? NEVER : timeout;
    synchronized (this) {
      if (closed) return null;
      waiting = true;
    }
    boolean coming;
    try {
      coming = session.remote().receive(id, t);
    } catch (JMSException | RuntimeException e) {
      synchronized (this) {
        waiting = false;
      }
      throw e;
    }
    synchronized (this) {
      long end = t == NO_WAIT ? 0 : t == NEVER ? Long.MAX_VALUE : System.currentTimeMillis() + t;
      try {
        for (long now = System.currentTimeMillis(); arrived == null && !closed && (coming || t == NEVER || now < end);
             now = System.currentTimeMillis()) {
          wait(coming || t == NEVER ? 0 : end - now);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      waiting = false;
      MessageImpl m = arrived;
      arrived = null;
      return m;
    }
  }

  /** A message the server pushed: given to the listener, or to the receive that waits; false if none waits. */
  boolean take(MessageImpl m) {
    MessageListener l;
    synchronized (this) {
      l = listener;
      if (l == null) {
        if (!waiting || arrived != null || closed) return false;
        arrived = m;
        notifyAll();
        return true;
      }
    }
    try {
      l.onMessage(m);
    } catch (RuntimeException e) {
      // the listener's failure is its own
    }
    return true;
  }

  synchronized void stopWaiting() {
    closed = true;
    notifyAll();
  }

  /** Gives back to the queue what is on its way to this consumer, then closes it. */
  public void close() throws JMSException {
    synchronized (this) {
      if (closed) return;
    }
    stopWaiting();
    session.remote().closeConsumer(id);
    session.closed(this);
  }
}
