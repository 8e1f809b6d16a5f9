/*
 * Serves one client connection over RMI: createSession hands out QueueSessionState objects
 * numbered from 1, and createConnectionConsumer registers consumers, both kept so start() and
 * close() can reach them. The started and closed flags are volatile fields combined in isStarted,
 * and close() cascades to sessions, consumers and the temporary queues registered through
 * addTemporary. The RMI runtime calls unreferenced() once no client holds a reference, which
 * routes into the same close.
 */
package weblogic.jms.server;

import java.rmi.server.Unreferenced;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.JMSConnectionRemote;
import weblogic.jms.common.JMSQueueSessionRemote;
import weblogic.jms.common.JMSSessionCallback;
import weblogic.jms.common.TemporaryQueueImpl;

/**
 * The server's side of a connection: its sessions, connection consumers and temporary queues.
 * Messages flow only while it is started. Closed, or left by its client, it closes them all and
 * deletes its temporary queues.
 */
final class JMSConnection implements JMSConnectionRemote, Unreferenced {

  private final JMSManager manager;
  private final long id;
  /**
   * Each loop over these lists runs on a copy, so entries can be removed during the loop without a
   * ConcurrentModificationException.
   */
  private final Vector sessions = new Vector();
  private final Vector consumers = new Vector();
  private final Vector temporaries = new Vector();
  /**
   * Volatile because start, stop and close change them without a lock.
   */
  private volatile boolean started;
  private volatile boolean closed;
  private int lastSession;

  JMSConnection(JMSManager manager, long id) {
    this.manager = manager;
    this.id = id;
  }

  JMSManager getManager() {
    return manager;
  }

  long getId() {
    return id;
  }

  boolean isStarted() {
    // A closed connection reports not started even if start() was the last call.
    return started && !closed;
  }

  public synchronized JMSQueueSessionRemote createSession(boolean transacted, int ackMode, JMSSessionCallback callback)
    throws JMSException {
    if (closed) throw new javax.jms.IllegalStateException("The connection is closed");
    QueueSessionState s = new QueueSessionState(transacted, ackMode, ++lastSession, this);
    s.callback = callback;
    sessions.add(s);
    return s;
  }

  public void start() throws JMSException {
    // Set before the loops, so isStarted() already returns true while each session and consumer
    // starts.
    started = true;
    for (Iterator i = new Vector(sessions).iterator(); i.hasNext(); ) ((SessionState) i.next()).start();
    for (Iterator i = new Vector(consumers).iterator(); i.hasNext(); ) ((JMSConnectionConsumer) i.next()).start();
  }

  public void stop() {
    // Only the flag changes; nothing is called on the sessions or consumers.
    started = false;
  }

  public void close() throws JMSException {
    if (closed) return;
    closed = true;
    for (Iterator i = new Vector(sessions).iterator(); i.hasNext(); ) ((SessionState) i.next()).close();
    for (Iterator i = new Vector(consumers).iterator(); i.hasNext(); ) ((JMSConnectionConsumer) i.next()).close();
    for (Iterator i = new Vector(temporaries).iterator(); i.hasNext(); ) manager.getRegistry().removeDestination((TemporaryQueueImpl) i.next(), true);
  }

  public ConnectionConsumer createConnectionConsumer(DestinationImpl queue, String selector, ServerSessionPool pool,
                                                     int maxMessages) throws JMSException {
    JMSConnectionConsumer cc = new JMSConnectionConsumer(this, queue, selector, pool, maxMessages);
    consumers.add(cc);
    // A consumer made while stopped is started later by start().
    if (isStarted()) cc.start();
    return cc;
  }

  void removeSession(SessionState s) {
    sessions.remove(s);
  }

  void addTemporary(TemporaryQueueImpl queue) {
    temporaries.add(queue);
  }

  void removeTemporary(TemporaryQueueImpl queue) {
    temporaries.remove(queue);
  }

  /** The client has gone without closing the connection. */
  public void unreferenced() {
    try {
      // unreferenced cannot throw a JMSException, so a failure is logged instead.
      close();
    } catch (JMSException e) {
      JMSManager.log.error("Failure closing the connection of a client that left", e);
    }
  }
}
