package weblogic.jms.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.utils.expressions.Expression;

/**
 * The messages of a queue, higher priority first and then in the order they were sent. A
 * message taken through a cursor leaves the queue; one that comes back (not delivered, or
 * recovered) takes its place again. Persistent messages of a queue that is not temporary are
 * written to the store when they come in, and those the store holds for the queue are its
 * first messages. Expired messages are dropped.
 */
final class CursorQueue {

  private final JMSPersistentStore store;
  private final Destination dest;
  private final LinkedList list = new LinkedList();
  /** Taken by keeping cursors and not yet acknowledged, by message. */
  private final Hashtable pending = new Hashtable();
  private int cursors;
  private int delivered;

  CursorQueue(JMSPersistentStore store, Destination dest) {
    this.store = store;
    this.dest = dest;
    if (dest instanceof TemporaryQueue) return;
    for (Enumeration e = store.recover(dest.toString()); e.hasMoreElements(); ) {
      insert(new MessageWrapper((MessageImpl) e.nextElement(), -1, 0));
    }
  }

  synchronized MessageCursor addCursor() {
    cursors++;
    return new MessageCursor();
  }

  synchronized void removeCursor(MessageCursor cursor) {
    cursors--;
  }

  void put(MessageWrapper w) throws JMSException {
    MessageImpl m = w.getMessage();
    if (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT && !(dest instanceof TemporaryQueue)) {
      store.storeMessage(dest.toString(), m);
    }
    synchronized (this) {
      pending.remove(m);
      insert(w);
    }
  }

  private void insert(MessageWrapper w) {
    MessageImpl m = w.getMessage();
    ListIterator i = list.listIterator(list.size());
    while (i.hasPrevious()) {
      MessageImpl p = ((MessageWrapper) i.previous()).getMessage();
      if (p.getJMSPriority() > m.getJMSPriority() || p.getJMSPriority() == m.getJMSPriority() && p.getId() < m.getId()) {
        i.next();
        break;
      }
    }
    i.add(w);
  }

  /** Takes the first message the selector matches (any, for null); null if there is none. */
  synchronized MessageWrapper get(MessageCursor cursor, Expression selector) {
    long now = System.currentTimeMillis();
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      MessageWrapper w = (MessageWrapper) i.next();
      MessageImpl m = w.getMessage();
      if (m.getJMSExpiration() != 0 && m.getJMSExpiration() < now) {
        i.remove();
        store.deleteMessage(m.getId());
      } else if (selector == null || selector.matches(m)) {
        i.remove();
        delivered++;
        if (cursor.keep) pending.put(m, w);
        return w;
      }
    }
    return null;
  }

  synchronized MessageQueue browseQueue(Expression selector) {
    MessageQueue q = new MessageQueue();
    long now = System.currentTimeMillis();
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      MessageWrapper w = (MessageWrapper) i.next();
      MessageImpl m = w.getMessage();
      if ((m.getJMSExpiration() == 0 || m.getJMSExpiration() >= now) && (selector == null || selector.matches(m))) q.put(w);
    }
    return q;
  }

  /** A connection consumer is done with the message: it is deleted from the store. */
  void acknowledge(MessageWrapper w) {
    pending.remove(w.getMessage());
    store.deleteMessage(w.getMessage().getId());
  }

  synchronized void dump() {
    JMSManager.log.debug(this + ": " + list.size() + " waiting, " + pending.size() + " taken and unacknowledged, "
                         + cursors + " cursors");
    for (Iterator i = list.iterator(); i.hasNext(); ) JMSManager.log.debug("  " + ((MessageWrapper) i.next()).getMessage());
  }

  /** Logs, under the label, whether the counts agree; dumps the messages too when asked. */
  synchronized void check(String label, boolean dump) {
    boolean ok = cursors >= 0 && delivered >= pending.size();
    JMSManager.log.debug(label + ": " + this + (ok ? " is consistent" : " has inconsistent counts"));
    if (dump) dump();
  }

  synchronized int getMessageCount() {
    return list.size();
  }

  /** Messages the queue still holds: waiting, or taken and not acknowledged. */
  synchronized int getUncompressedCount() {
    return list.size() + pending.size();
  }

  /** Messages taken and let go. */
  synchronized int getCompressedCount() {
    return delivered - pending.size();
  }

  synchronized int getDeliveredCount() {
    return delivered;
  }

  synchronized int getUnacknowledgedCount() {
    return pending.size();
  }

  synchronized int getCursorCount() {
    return cursors;
  }

  public String toString() {
    return "CursorQueue:" + dest;
  }
}
