package weblogic.jms.server;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.ServerSession;

import weblogic.jms.client.SessionImpl;
import weblogic.jms.common.MessageWrapper;
import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;

/**
 * A connection consumer's hold on a queue, in the queue's chain of them. While its connection
 * runs, an execute thread takes the matching messages, up to the consumer's maximum at a time,
 * loads them into a session of the consumer's pool and starts it.
 */
final class QueuePoolRegistration extends SessionRegistration implements ExecuteRequest {

  private final JMSConnectionConsumer cc;
  private QueueRegistrations qregs;
  private MessageCursor cursor;
  private boolean scheduled;

  QueuePoolRegistration(String selector, JMSConnectionConsumer cc) throws InvalidSelectorException {
    super(selector, false, null, -1);
    this.cc = cc;
    cc.registration = this;
  }

  void setRegistrations(Registrations regs) {
    qregs = (QueueRegistrations) regs;
    cursor = qregs.getCursor();
    cursor.keep = true;
  }

  /** Has this consumer and the next ones in the chain take their messages. */
  void deliverMessages() throws JMSException {
    if (cursor != null && cc.isActive()) {
      synchronized (this) {
        if (!scheduled) Kernel.execute(this);
        scheduled = true;
      }
    }
    if (next != null) ((QueuePoolRegistration) next).deliverMessages();
  }

  public void execute(ExecuteThread thd) throws Exception {
    synchronized (this) {
      scheduled = false;
    }
    MessageWrapper w;
    while (cc.isActive() && (w = qregs.get(cursor, expr)) != null) {
      ServerSession ss = cc.getServerSessionPool().getServerSession();
      SessionImpl s = (SessionImpl) ss.getSession();
      for (int n = 1; w != null; w = n++ < cc.getMaxMessages() ? qregs.get(cursor, expr) : null) {
        qregs.saveQueuePoolMessageForAck(w);
        s.load(w.getMessage(), cc);
      }
      ss.start();
    }
  }

  SessionRegistration getPoolRegistration(JMSConnectionConsumer cc) throws JMSException {
    for (SessionRegistration r = this; r != null; r = r.getNext()) {
      if (((QueuePoolRegistration) r).cc == cc) return r;
    }
    throw new JMSException("No such connection consumer");
  }

  void close() throws JMSException {
    if (cursor != null) qregs.removeCursor(cursor);
  }
}
