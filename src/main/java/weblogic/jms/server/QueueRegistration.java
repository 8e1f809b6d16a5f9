package weblogic.jms.server;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.MessageWrapper;

/**
 * A session's consumer of a queue. It is given a message only while it has asked for one: a
 * receive asks for one until its timeout, a listener asks again after each message. The
 * message is pushed to the session's client.
 */
final class QueueRegistration extends SessionRegistration {

  private QueueRegistrations qregs;
  private MessageCursor cursor;

  QueueRegistration(String selector, boolean noLocal, DestinationImpl dest, int subscriberID)
    throws InvalidSelectorException {
    super(selector, noLocal, dest, subscriberID);
  }

  void setRegistrations(Registrations regs) {
    qregs = (QueueRegistrations) regs;
    cursor = qregs.getCursor();
  }

  QueueRegistrations getQueueRegistrations() {
    return qregs;
  }

  void hasListener(boolean hasListener) throws JMSException {
    super.hasListener(hasListener);
    if (hasListener) requestDelivery(TIMEOUT_NEVER);
    else timeout = 0;
  }

  /**
   * Asks for a message, for the milliseconds given (or TIMEOUT_NEVER, or TIMEOUT_NO_WAIT: now
   * or not at all); returns whether one is on its way.
   */
  boolean requestDelivery(long timeout) throws JMSException {
    synchronized (qregs) {
      long now = System.currentTimeMillis();
      super.requestDelivery(timeout >= TIMEOUT_NO_WAIT ? timeout : now + timeout);
      MessageWrapper w = dequeueOne(now);
      if (timeout == TIMEOUT_NO_WAIT) this.timeout = 0;
      if (w == null) return false;
      deliver(w);
      return true;
    }
  }

  /** The next message for this consumer, if it has asked for one; the request is then met. */
  MessageWrapper dequeueOne(long now) throws JMSException {
    if (timeout < now || session == null || !session.canReceive()) return null;
    MessageWrapper w = qregs.get(cursor, expr);
    if (w == null) return null;
    timeout = 0;
    MessageWrapper dup = new MessageWrapper(w.getMessage(), subscriberID, 0);
    dup.setData(this);
    return dup;
  }

  void deliver(MessageWrapper w) {
    session.deliver(w);
  }

  void removeCursor() throws JMSException {
    qregs.removeCursor(cursor);
  }
}
