package weblogic.jms.server;

import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;

import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.utils.expressions.Expression;

/**
 * The consumers of one destination, and the store of its persistent messages.
 */
abstract class Registrations {

  protected final Destination dest;
  protected final JMSPersistentStore store;
  /** The session registrations, each under itself. */
  protected final Hashtable sessionRegistrations = new Hashtable();

  Registrations(Destination dest, JMSPersistentStore store) {
    this.dest = dest;
    this.store = store;
  }

  Destination getDestination() {
    return dest;
  }

  void addSessionRegistration(SessionRegistration reg) {
    sessionRegistrations.put(reg, reg);
  }

  void removeSessionRegistration(SessionRegistration reg) {
    sessionRegistrations.remove(reg);
  }

  /** Takes the message in and hands it on; returns the number of consumers given a message. */
  public abstract int deliver(MessageWrapper w) throws JMSException;

  /** The waiting messages the selector matches. */
  public abstract MessageQueue browseQueue(Expression selector) throws JMSException;
}
