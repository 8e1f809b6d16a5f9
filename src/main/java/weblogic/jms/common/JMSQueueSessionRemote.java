/*
 * Adds queue lookup, temporary queues and browsing to the session's remote calls. browseQueue
 * returns the matching messages, and QueueBrowserImpl copies them through elements().
 */
package weblogic.jms.common;

import javax.jms.JMSException;
import javax.jms.Queue;

import weblogic.utils.expressions.Expression;

/**
 * The server's side of a queue session.
 */
public interface JMSQueueSessionRemote extends JMSSessionRemote {

  Queue createQueue(String name) throws JMSException;

  TemporaryQueueImpl createTemporaryQueue() throws JMSException;

  void deleteTemporaryQueue(TemporaryQueueImpl queue) throws JMSException;

  MessageQueue browseQueue(Queue queue, Expression selector) throws JMSException;
}
