/*
 * Holds per-producer defaults for delivery mode, priority and time to live. Every send overload
 * funnels into the five-argument one, which stamps the JMS headers on the caller's message. It
 * then hands the message to the session, which sends a copy at once or buffers it.
 */
package weblogic.jms.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;

import weblogic.jms.common.MessageImpl;

/**
 * Sends messages of the session's making to a queue, its own or the one given; send sets the
 * message's destination, delivery mode, priority, timestamp, expiration and id.
 */
public final class QueueSenderImpl implements QueueSender {

  private final SessionImpl session;
  private final Queue queue;
  private boolean disableMessageID;
  private boolean disableMessageTimestamp;
  private int deliveryMode = Message.DEFAULT_DELIVERY_MODE;
  private int priority = Message.DEFAULT_PRIORITY;
  private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

  QueueSenderImpl(SessionImpl session, Queue queue) {
    this.session = session;
    this.queue = queue;
  }

  public void setDisableMessageID(boolean b) { disableMessageID = b; }
  public boolean getDisableMessageID() { return disableMessageID; }
  public void setDisableMessageTimestamp(boolean b) { disableMessageTimestamp = b; }
  public boolean getDisableMessageTimestamp() { return disableMessageTimestamp; }
  public void setDeliveryMode(int mode) { deliveryMode = mode; }
  public int getDeliveryMode() { return deliveryMode; }
  public void setPriority(int p) { priority = p; }
  public int getPriority() { return priority; }
  public void setTimeToLive(long ttl) { timeToLive = ttl; }
  public long getTimeToLive() { return timeToLive; }
  public Destination getDestination() { return queue; }
  public Queue getQueue() { return queue; }
  public void close() {}
  /**
   * When the queue is null, as createProducer(null) makes it, this overload fails in
   * SessionImpl.queue with InvalidDestinationException. Such a producer must be given a
   * destination on each send.
   */
  public void send(Message m) throws JMSException { send(queue, m, deliveryMode, priority, timeToLive); }
  public void send(Message m, int mode, int p, long ttl) throws JMSException { send(queue, m, mode, p, ttl); }
  public void send(Queue q, Message m) throws JMSException { send(q, m, deliveryMode, priority, timeToLive); }
  public void send(Destination d, Message m) throws JMSException { send(d, m, deliveryMode, priority, timeToLive); }
  public void send(Queue q, Message m, int mode, int p, long ttl) throws JMSException { send((Destination) q, m, mode, p, ttl); }

  public void send(Destination d, Message m, int mode, int p, long ttl) throws JMSException {
    // Only the session's own message classes are accepted, because the session copies and sends
    // them as MessageImpl.
    if (!(m instanceof MessageImpl)) throw new MessageFormatException("Not a message of the server's JMS: " + m);
    long now = System.currentTimeMillis();
    m.setJMSDestination(SessionImpl.queue(d));
    m.setJMSDeliveryMode(mode);
    m.setJMSPriority(p);
    m.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
    // A positive time to live counts from the same instant as the timestamp: ttl 5000 at now
    // 1,000,000 gives expiration 1,005,000. Zero or a negative value means no expiration, stored
    // as 0.
    m.setJMSExpiration(ttl > 0 ? now + ttl : 0);
    m.setJMSRedelivered(false);
    // The headers are set before this call, so the copy the session keeps or sends carries them.
    // The session fills in the message ID only on an untransacted send.
    session.send((MessageImpl) m);
  }
}
