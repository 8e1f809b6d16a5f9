package weblogic.jms.common;

import java.rmi.Remote;

import javax.jms.JMSException;

/**
 * The server's side of a session. A receive asks for one message, pushed to the session's
 * callback; it returns whether one is on its way. Timeouts are relative, or the sentinels
 * Long.MAX_VALUE (no timeout) and Long.MAX_VALUE - 1 (no wait).
 */
public interface JMSSessionRemote extends Remote {

  int createConsumer(DestinationImpl dest, String selector, boolean noLocal) throws JMSException;

  void closeConsumer(int id) throws JMSException;

  void setListener(int id, boolean listener) throws JMSException;

  boolean receive(int id, long timeout) throws JMSException;

  /** Returns the message's id. */
  long send(MessageImpl m) throws JMSException;

  /** Acknowledges the deliveries up to the sequence number. */
  void acknowledge(int sequence) throws JMSException;

  /** Puts the unacknowledged deliveries back in their queues. */
  void recover() throws JMSException;

  void close() throws JMSException;
}
