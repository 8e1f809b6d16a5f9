package weblogic.jms.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Session;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.JMSSessionCallback;
import weblogic.jms.common.JMSSessionRemote;
import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.TemporaryQueueImpl;
import weblogic.jms.common.TimeoutException;

/**
 * The server's side of a session: its consumers by id, the stream of messages on their way to
 * its client's callback, and the deliveries not yet acknowledged. A delivery is acknowledged as
 * soon as the client has it, unless the session acknowledges by client or is transacted; then
 * the client acknowledges up to a delivery's sequence number, and recover puts what is not
 * acknowledged back in its queue.
 */
abstract class SessionState implements JMSSessionRemote {

  protected JMSRegistry registry;
  protected JMSConnection connection;
  protected MessageStream messageStream;
  protected JMSPersistentStore store;
  JMSSessionCallback callback;
  private final boolean transacted;
  private final int ackMode;
  private final int sessionID;
  private final Hashtable consumers = new Hashtable();
  private final Vector unacknowledged = new Vector();
  private int lastConsumer;
  private int lastSequence;
  private volatile boolean closed;

  SessionState(boolean transacted, int ackMode, int sessionID, JMSConnection conn) throws JMSException {
    this.transacted = transacted;
    this.ackMode = ackMode;
    this.sessionID = sessionID;
    connection = conn;
    registry = conn.getManager().getRegistry();
    store = conn.getManager().getStore();
    messageStream = new MessageStream(this);
  }

  protected abstract SessionRegistration getRegistration(String messageSelector, boolean noLocal,
    DestinationImpl dest, int subscriberID) throws InvalidSelectorException;

  protected abstract void removeRegistration(SessionRegistration reg) throws JMSException;

  protected abstract void acknowledge(MessageWrapper w) throws JMSException;

  protected abstract boolean processOutgoingMessages() throws JMSException;

  public synchronized int createConsumer(DestinationImpl dest, String selector, boolean noLocal) throws JMSException {
    if (closed) throw new javax.jms.IllegalStateException("The session is closed");
    SessionRegistration reg = getRegistration(selector, noLocal, dest, ++lastConsumer);
    reg.activate(this);
    registry.addSubscription(this, reg);
    consumers.put(Integer.valueOf(lastConsumer), reg);
    return lastConsumer;
  }

  private SessionRegistration consumer(int id) throws JMSException {
    SessionRegistration reg = (SessionRegistration) consumers.get(Integer.valueOf(id));
    if (reg == null) throw new javax.jms.IllegalStateException("The consumer is closed");
    return reg;
  }

  /** Gives the consumer's messages on their way back to its queue, then closes it. */
  public void closeConsumer(int id) throws JMSException {
    SessionRegistration reg = consumer(id);
    removeRegistration(reg);
    reg.close();
  }

  public void setListener(int id, boolean listener) throws JMSException {
    consumer(id).hasListener(listener);
  }

  public boolean receive(int id, long timeout) throws JMSException {
    return consumer(id).requestDelivery(timeout);
  }

  public long send(MessageImpl m) throws JMSException {
    m.setId(connection.getManager().nextMessageId(), connection.getId());
    registry.send(m);
    return m.getId();
  }

  public void acknowledge(int sequence) throws JMSException {
    synchronized (unacknowledged) {
      for (Iterator i = unacknowledged.iterator(); i.hasNext(); ) {
        MessageWrapper w = (MessageWrapper) i.next();
        if (w.getSequence() <= sequence) {
          acknowledge(w);
          i.remove();
        }
      }
    }
  }

  /** Puts the unacknowledged messages back in their queues, where they keep their places. */
  public void recover() throws JMSException {
    Object[] ws;
    synchronized (unacknowledged) {
      ws = unacknowledged.toArray();
      unacknowledged.clear();
    }
    for (int i = 0; i < ws.length; i++) {
      MessageWrapper w = (MessageWrapper) ws[i];
      w.getMessage().setJMSRedelivered(true);
      registry.find(w.getMessage().getJMSDestination(), true).deliver(w);
    }
  }

  public void deleteTemporaryQueue(TemporaryQueueImpl queue) throws JMSException {
    registry.removeDestination(queue, false);
  }

  /**
   * Closes the consumers, once a delivery under way is done, then gives back what is not
   * acknowledged.
   */
  public void close() throws JMSException {
    if (closed) return;
    closed = true;
    for (Iterator i = new Vector(consumers.keySet()).iterator(); i.hasNext(); ) closeConsumer(((Integer) i.next()).intValue());
    recover();
    connection.removeSession(this);
  }

  boolean canReceive() {
    return !closed && connection.isStarted();
  }

  /** The connection starts: each listener asks for a message, and each receive waiting asks again. */
  void start() throws JMSException {
    long now = System.currentTimeMillis();
    for (Iterator i = new Vector(consumers.values()).iterator(); i.hasNext(); ) {
      SessionRegistration reg = (SessionRegistration) i.next();
      long t = reg.hasListener() ? SessionRegistration.TIMEOUT_NEVER : reg.getTimeout();
      if (t >= SessionRegistration.TIMEOUT_NO_WAIT) reg.requestDelivery(t);
      else if (t > now) reg.requestDelivery(t - now);
    }
  }

  /** Puts the message on its way to the client. */
  void deliver(MessageWrapper w) {
    messageStream.put(w);
    messageStream.schedule();
  }

  /**
   * Hands the message to the client; a TimeoutException when the consumer takes none now (its
   * session closed, its connection stopped, or, from the client, no receive waits).
   */
  protected boolean deliverMessage(MessageWrapper w, SessionRegistration reg) throws JMSException {
    if (!canReceive() || reg.getSubscriberID() < 0) throw new TimeoutException("The consumer takes no message now");
    w.setSequence(++lastSequence);
    unacknowledged.add(w);
    try {
      callback.deliverMessage(w);
    } catch (JMSException | RuntimeException e) {
      unacknowledged.remove(w);
      throw e instanceof JMSException ? (JMSException) e : MessageImpl.jmsException("The client is not reached", e);
    }
    if (!transacted && ackMode != Session.CLIENT_ACKNOWLEDGE) acknowledge(w.getSequence());
    return true;
  }

  protected void deliverException(JMSException e, SessionRegistration reg) throws JMSException {
    callback.deliverException(e);
  }

  boolean isLocal(MessageImpl m) {
    return m.getConnectionId() == connection.getId();
  }

  void removeSubscriber(int subscriberID) {
    consumers.remove(Integer.valueOf(subscriberID));
  }

  int unprocessedMessageCount() {
    return messageStream.size();
  }

  int unacknowledgedMessageCount() {
    return unacknowledged.size();
  }

  /** Deliveries a transacted session has not committed. */
  int transactionCount() {
    return transacted ? unacknowledged.size() : 0;
  }

  public String toString() {
    return "Session " + sessionID + " of connection " + connection.getId();
  }
}
