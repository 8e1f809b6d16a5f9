/*
 * Wraps the server's queue session and also serves as its callback. Receivers register in a table
 * under their server-given id, and deliverMessage routes each pushed message to the matching
 * QueueReceiverImpl. Sends go through send(): at once when untransacted, or buffered until
 * commit(), which then acknowledges up to the highest delivery sequence seen. For a connection
 * consumer, load() queues message-and-consumer pairs, and run() drains them through the session
 * listener and acknowledges each one to its consumer.
 */
package weblogic.jms.client;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import weblogic.jms.common.BytesMessageImpl;
import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.JMSQueueSessionRemote;
import weblogic.jms.common.JMSSessionCallback;
import weblogic.jms.common.MapMessageImpl;
import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.ObjectMessageImpl;
import weblogic.jms.common.StreamMessageImpl;
import weblogic.jms.common.TextMessageImpl;
import weblogic.jms.common.TimeoutException;
import weblogic.jms.server.JMSConnectionConsumer;

/**
 * A queue session. The server pushes the messages its consumers asked for to it (its callback);
 * a transacted session keeps what it sends until commit. As a session of a connection
 * consumer's pool, it is loaded with messages and run: its listener gets each, and each is
 * acknowledged to the connection consumer.
 */
public final class SessionImpl implements QueueSession, JMSSessionCallback {

  private final ConnectionImpl connection;
  private final JMSQueueSessionRemote remote;
  private final boolean transacted;
  private final int ackMode;
  /**
   * Receivers, keyed by their id boxed as Integer. Entries are added in createReceiver and removed
   * when a receiver closes.
   */
  private final Hashtable consumers = new Hashtable();
  /**
   * Copies of the messages sent in a transacted session. They are sent in order at commit and
   * dropped at rollback.
   */
  private final Vector uncommitted = new Vector();
  /**
   * Pairs of message copy and connection consumer from load(). next() takes them first in, first
   * out, and access is synchronized on the session.
   */
  private final LinkedList loaded = new LinkedList();
  private MessageListener listener;
  /**
   * Highest sequence number among the delivered messages. Commit and client acknowledge pass it to
   * the remote as the acknowledge point.
   */
  private int lastSequence;

  SessionImpl(ConnectionImpl connection, boolean transacted, int ackMode) throws JMSException {
    this.connection = connection;
    this.transacted = transacted;
    this.ackMode = ackMode;
    remote = connection.remote().createSession(transacted, ackMode, this);
  }

  JMSQueueSessionRemote remote() {
    return remote;
  }

  static DestinationImpl queue(Destination d) throws JMSException {
    // Null also fails here, because instanceof is false for null.
    if (!(d instanceof DestinationImpl)) throw new InvalidDestinationException("Not a queue of the server: " + d);
    return (DestinationImpl) d;
  }

  public BytesMessage createBytesMessage() { return new BytesMessageImpl(); }
  public MapMessage createMapMessage() { return new MapMessageImpl(); }
  public Message createMessage() { return new MessageImpl(); }
  public ObjectMessage createObjectMessage() { return new ObjectMessageImpl(); }
  public StreamMessage createStreamMessage() { return new StreamMessageImpl(); }
  public TextMessage createTextMessage() { return new TextMessageImpl(); }

  public ObjectMessage createObjectMessage(Serializable o) throws JMSException {
    ObjectMessage m = createObjectMessage();
    m.setObject(o);
    return m;
  }

  public TextMessage createTextMessage(String text) throws JMSException {
    TextMessage m = createTextMessage();
    m.setText(text);
    return m;
  }

  public boolean getTransacted() { return transacted; }
  /**
   * A transacted session reports SESSION_TRANSACTED, whatever mode it was created with.
   */
  public int getAcknowledgeMode() { return transacted ? SESSION_TRANSACTED : ackMode; }
  public MessageListener getMessageListener() { return listener; }
  public void setMessageListener(MessageListener l) { listener = l; }

  public Queue createQueue(String name) throws JMSException { return remote.createQueue(name); }
  public TemporaryQueue createTemporaryQueue() throws JMSException { return remote.createTemporaryQueue(); }
  public QueueSender createSender(Queue q) { return new QueueSenderImpl(this, q); }
  public QueueReceiver createReceiver(Queue q) throws JMSException { return createReceiver(q, null); }
  public QueueBrowser createBrowser(Queue q) throws JMSException { return createBrowser(q, null); }
  public QueueBrowser createBrowser(Queue q, String sel) throws JMSException { return new QueueBrowserImpl(this, queue(q), sel); }
  /**
   * A null destination gives a sender with no queue of its own, which then needs a destination on
   * each send.
   */
  public MessageProducer createProducer(Destination d) throws JMSException { return createSender(d == null ? null : queue(d)); }
  public MessageConsumer createConsumer(Destination d) throws JMSException { return createReceiver(queue(d), null); }
  public MessageConsumer createConsumer(Destination d, String sel) throws JMSException { return createReceiver(queue(d), sel); }
  /**
   * noLocal has no effect, because only queues are served.
   */
  public MessageConsumer createConsumer(Destination d, String sel, boolean noLocal) throws JMSException { return createReceiver(queue(d), sel); }
  public Topic createTopic(String name) throws JMSException { throw new IllegalStateException("Topics are not served"); }
  public TemporaryTopic createTemporaryTopic() throws JMSException { throw new IllegalStateException("Topics are not served"); }
  public void unsubscribe(String name) throws JMSException { throw new IllegalStateException("Topics are not served"); }

  public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException {
    throw new IllegalStateException("Topics are not served");
  }

  public TopicSubscriber createDurableSubscriber(Topic t, String name, String sel, boolean noLocal) throws JMSException {
    throw new IllegalStateException("Topics are not served");
  }

  public QueueReceiver createReceiver(Queue q, String selector) throws JMSException {
    QueueReceiverImpl r = new QueueReceiverImpl(this, queue(q), selector);
    consumers.put(Integer.valueOf(r.id), r);
    return r;
  }

  void closed(QueueReceiverImpl r) {
    consumers.remove(Integer.valueOf(r.id));
  }

  /** Sends a copy of the message, at once or, transacted, at commit. */
  void send(MessageImpl m) throws JMSException {
    // The copy means later changes to the caller's message do not alter what is buffered or sent.
    // On the untransacted branch, the value the server returns is prefixed with ID: to form the
    // message ID.
    if (transacted) uncommitted.add(m.copy());
    else m.setJMSMessageID("ID:" + remote.send(m.copy()));
  }

  public void commit() throws JMSException {
    if (!transacted) throw new IllegalStateException("The session is not transacted");
    // Buffered messages go out in send order, before the acknowledge. If a send throws, the buffer
    // is not cleared and nothing is acknowledged.
    for (Object m : uncommitted.toArray()) remote.send((MessageImpl) m);
    uncommitted.clear();
    remote.acknowledge(lastSequence);
  }

  public void rollback() throws JMSException {
    if (!transacted) throw new IllegalStateException("The session is not transacted");
    // Rollback drops the unsent messages, and the remote recover call covers what was received.
    uncommitted.clear();
    remote.recover();
  }

  public void recover() throws JMSException {
    if (transacted) throw new IllegalStateException("The session is transacted");
    remote.recover();
  }

  /** A message's acknowledge(): the messages the session has had so far, when it acknowledges by client. */
  public void acknowledge() throws JMSException {
    // In any other mode this call does nothing.
    if (!transacted && ackMode == CLIENT_ACKNOWLEDGE) remote.acknowledge(lastSequence);
  }

  public void close() throws JMSException {
    // Each receiver is marked closed and any blocked receive is woken, so it returns before the
    // remote session is closed.
    for (Object r : consumers.values().toArray()) ((QueueReceiverImpl) r).stopWaiting();
    remote.close();
    connection.removeSession(this);
  }

  public void deliverMessage(MessageWrapper w) throws JMSException {
    // The receiver is looked up by the subscriber id the server put in the wrapper. It is absent
    // if that receiver was already closed.
    QueueReceiverImpl r = (QueueReceiverImpl) consumers.get(Integer.valueOf(w.getSubscriberID()));
    MessageImpl m = w.getMessage().copy();
    m.received(this);
    synchronized (this) {
      // Deliveries can come in on several threads, so the maximum is kept under the session lock.
      // An earlier sequence never lowers it.
      lastSequence = Math.max(lastSequence, w.getSequence());
    }
    // The TimeoutException tells the server that no one took the message, for example when the
    // receive gave up and take() returned false. Per the callback's contract, the message then
    // goes back to the queue.
    if (r == null || !r.take(m)) throw new TimeoutException("No receive waits for the message");
  }

  public void deliverException(JMSException e) {
    // With no exception listener on the connection, the exception is dropped.
    if (connection.getExceptionListener() != null) connection.getExceptionListener().onException(e);
  }

  /** A message for the session's listener, from the connection consumer. */
  public synchronized void load(MessageImpl m, JMSConnectionConsumer cc) throws JMSException {
    MessageImpl copy = m.copy();
    copy.received(this);
    // The consumer travels with the message, so run() can acknowledge to the one that loaded it.
    loaded.add(new Object[] {copy, cc});
  }

  public void run() {
    for (Object[] next; (next = next()) != null; ) {
      try {
        // The acknowledge comes after onMessage, so a listener that throws leaves its message
        // unacknowledged and the loop moves on to the next message.
        listener.onMessage((Message) next[0]);
        ((JMSConnectionConsumer) next[1]).acknowledge((MessageImpl) next[0]);
      } catch (JMSException | RuntimeException e) {
        // the listener's failure is its own; the message stays unacknowledged
      }
    }
  }

  private synchronized Object[] next() {
    // Returns null once the queue is empty, which ends run(). Messages loaded while run() is going
    // are still picked up if they arrive before then.
    return loaded.isEmpty() ? null : (Object[]) loaded.removeFirst();
  }
}
