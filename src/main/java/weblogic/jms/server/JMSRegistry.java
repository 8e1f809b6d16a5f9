/*
 * Maps each queue name to its QueueRegistrations under the registry's lock. find returns a queue's
 * registrations, making a plain queue on first use. Temporary queues enter only through
 * addTemporaryDestination and leave through removeDestination. send, browseQueue and
 * addSubscription go through find with create set, so naming an unknown ordinary queue makes it.
 */
package weblogic.jms.server;

import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.TemporaryQueueImpl;
import weblogic.utils.expressions.Expression;

/**
 * The server's queues by name, each with its registrations. A queue is made when it is first
 * named; a temporary queue only by its connection, which deletes it.
 */
final class JMSRegistry {

  private final JMSManager manager;
  private final Hashtable destinations = new Hashtable();

  JMSRegistry(JMSManager manager) {
    this.manager = manager;
  }

  JMSManager getManager() {
    return manager;
  }

  synchronized QueueRegistrations find(Destination d, boolean create) throws JMSException {
    // Destinations from other providers are refused before any lookup.
    if (!(d instanceof DestinationImpl)) throw new InvalidDestinationException("Not a queue of this server: " + d);
    String name = ((DestinationImpl) d).getName();
    QueueRegistrations regs = (QueueRegistrations) destinations.get(name);
    // find never makes a temporary queue, so one already deleted gives
    // InvalidDestinationException.
    if (regs == null && create && !(d instanceof TemporaryQueue)) {
      // Keyed on a fresh DestinationImpl holding only the name, not on the caller's object.
      destinations.put(name, regs = new QueueRegistrations(new DestinationImpl(name), manager.getStore()));
    }
    if (regs == null) throw new InvalidDestinationException("No queue " + name);
    return regs;
  }

  void addSubscription(SessionState session, SessionRegistration reg) throws JMSException {
    Registrations regs = find(reg.getDestination(), true);
    // The registration gets its queue, and so its cursor, before it is added and can be handed
    // messages.
    reg.setRegistrations(regs);
    regs.addSessionRegistration(reg);
  }

  /** The registration leaves its queue; it keeps its registrations, to give back its messages. */
  synchronized void removeSubscription(SessionState session, SessionRegistration reg) {
    // A plain get, so removing never makes a queue and a missing queue is ignored.
    Registrations regs = (Registrations) destinations.get(reg.getDestination().getName());
    if (regs != null) regs.removeSessionRegistration(reg);
  }

  MessageQueue browseQueue(Queue queue, Expression selector) throws JMSException {
    return find(queue, true).browseQueue(selector);
  }

  void send(MessageImpl m) throws JMSException {
    // Subscriber id -1 marks no consumer; dequeueOne hands each consumer a copy carrying its own
    // id.
    find(m.getJMSDestination(), true).deliver(new MessageWrapper(m, -1, 0));
  }

  synchronized void addTemporaryDestination(TemporaryQueueImpl queue) {
    destinations.put(queue.getName(), new QueueRegistrations(queue, manager.getStore()));
    ((SessionState) queue.getSession()).connection.addTemporary(queue);
  }

  /** Deletes the temporary queue; unless forced, only when it has no consumers. */
  synchronized void removeDestination(TemporaryQueueImpl queue, boolean force) throws JMSException {
    Registrations regs = (Registrations) destinations.get(queue.getName());
    // A missing entry passes the check, so the connection still drops the queue.
    if (!force && regs != null && !regs.sessionRegistrations.isEmpty()) throw new JMSException("The temporary queue " + queue + " has consumers");
    destinations.remove(queue.getName());
    ((SessionState) queue.getSession()).connection.removeTemporary(queue);
  }
}
