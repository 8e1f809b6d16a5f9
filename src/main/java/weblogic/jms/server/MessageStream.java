package weblogic.jms.server;

import java.util.Iterator;

import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;

/**
 * The messages on their way to a session's client, in order; run on an execute thread, it
 * delivers them.
 */
final class MessageStream extends MessageQueue implements ExecuteRequest {

  private final SessionState session;
  private MessageWrapper last;
  private boolean scheduled;

  MessageStream(SessionState session) {
    this.session = session;
  }

  /** Takes the next wrapper; null if there is none. */
  synchronized MessageWrapper get() {
    last = list.isEmpty() ? null : (MessageWrapper) list.removeFirst();
    return last;
  }

  /** Puts the wrapper get took back at the head. */
  synchronized void unget() {
    if (last != null) list.addFirst(last);
    last = null;
  }

  /** Moves the subscriber's wrappers into the queue. */
  synchronized void transferMessages(int subscriberID, MessageQueue into) {
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      MessageWrapper w = (MessageWrapper) i.next();
      if (w.getSubscriberID() == subscriberID) {
        i.remove();
        into.put(w);
      }
    }
  }

  /** Has the messages delivered, unless that is asked already. */
  void schedule() {
    synchronized (this) {
      if (scheduled) return;
      scheduled = true;
    }
    Kernel.execute(this);
  }

  public void execute(ExecuteThread thd) throws Exception {
    synchronized (this) {
      scheduled = false;
    }
    session.processOutgoingMessages();
  }
}
