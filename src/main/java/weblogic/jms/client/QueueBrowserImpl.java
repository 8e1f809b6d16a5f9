/*
 * Browses a queue as a snapshot. The selector is parsed once, when the browser is made. Each
 * getEnumeration() asks the session's remote to browse the queue with that parsed expression and
 * returns copies of what came back.
 */
package weblogic.jms.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.MessageImpl;
import weblogic.utils.expressions.Expression;
import weblogic.utils.expressions.ExpressionParser;
import weblogic.utils.expressions.ExpressionParserException;

/**
 * Lists the messages waiting in a queue that its selector matches, leaving them there.
 */
public final class QueueBrowserImpl implements QueueBrowser {

  private final SessionImpl session;
  private final DestinationImpl queue;
  private final String selector;
  private final Expression expr;

  QueueBrowserImpl(SessionImpl session, DestinationImpl queue, String selector) throws JMSException {
    this.session = session;
    this.queue = queue;
    this.selector = selector;
    try {
      // A selector that does not parse fails at creation as InvalidSelectorException. A null
      // selector leaves expr null, and browseQueue receives it as null.
      expr = selector == null ? null : new ExpressionParser().parse(selector);
    } catch (ExpressionParserException e) {
      throw new InvalidSelectorException(selector);
    }
  }

  public Queue getQueue() { return queue; }
  public String getMessageSelector() { return selector; }
  public void close() {}

  public Enumeration getEnumeration() throws JMSException {
    Vector messages = new Vector();
    // Each call fetches anew, so messages that arrive later show up only in a later enumeration.
    // copy() keeps the returned elements apart from the objects that browseQueue gave.
    for (Enumeration e = session.remote().browseQueue(queue, expr).elements(); e.hasMoreElements(); ) {
      messages.add(((MessageImpl) e.nextElement()).copy());
    }
    return messages.elements();
  }
}
