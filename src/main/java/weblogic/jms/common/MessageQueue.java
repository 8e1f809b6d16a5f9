package weblogic.jms.common;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;

import weblogic.utils.expressions.Expression;

/**
 * Message wrappers in order; a browser's snapshot of a queue travels as one.
 */
public class MessageQueue implements Serializable {

  protected final LinkedList list = new LinkedList();

  public synchronized void put(MessageWrapper w) {
    list.add(w);
  }

  /** Takes the first wrapper whose message the selector matches (any, for null); null if none. */
  public synchronized MessageWrapper get(Expression selector) throws JMSException {
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      MessageWrapper w = (MessageWrapper) i.next();
      if (selector == null || selector.matches(w.getMessage())) {
        i.remove();
        return w;
      }
    }
    return null;
  }

  public synchronized int size() {
    return list.size();
  }

  /** The messages, in order. */
  public synchronized Enumeration elements() {
    LinkedList messages = new LinkedList();
    for (Iterator i = list.iterator(); i.hasNext(); ) messages.add(((MessageWrapper) i.next()).getMessage());
    return Collections.enumeration(messages);
  }
}
