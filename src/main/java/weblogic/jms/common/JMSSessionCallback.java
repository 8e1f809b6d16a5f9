package weblogic.jms.common;

import java.rmi.Remote;

import javax.jms.JMSException;

/**
 * The client's side of a session, which the server pushes messages to. deliverMessage throws a
 * TimeoutException when no receive of the consumer waits for the message.
 */
public interface JMSSessionCallback extends Remote {

  void deliverMessage(MessageWrapper w) throws JMSException;

  void deliverException(JMSException e) throws JMSException;
}
