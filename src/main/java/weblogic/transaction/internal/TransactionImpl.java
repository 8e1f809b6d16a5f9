package weblogic.transaction.internal;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

import weblogic.common.internal.LogOutputStream;

/**
 * A transaction of the server: its status, its synchronizations and properties, and its deadline,
 * past which it is marked for rollback. Its work is that of its synchronizations (the beans);
 * resources are not enlisted. It is remote: a client gets a stub.
 */
final class TransactionImpl implements weblogic.jts.common.Transaction, Remote {

  private static final int DEFAULT_TIMEOUT_SECONDS = 30;
  private static final LogOutputStream log = new LogOutputStream("Transaction");
  private static int count;

  private final String name;
  private final long deadline;
  private final Vector synchronizations = new Vector();
  private final Hashtable properties = new Hashtable();
  private int status = Status.STATUS_ACTIVE;

  TransactionImpl(int timeoutSeconds) {
    synchronized (TransactionImpl.class) {
      name = "transaction " + ++count;
    }
    deadline = System.currentTimeMillis() + 1000L * (timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS);
  }

  public synchronized int getStatus() {
    if (status == Status.STATUS_ACTIVE && System.currentTimeMillis() > deadline) {
      status = Status.STATUS_MARKED_ROLLBACK;
    }
    return status;
  }

  private synchronized void checkOpen() {
    int s = getStatus();
    if (s != Status.STATUS_ACTIVE && s != Status.STATUS_MARKED_ROLLBACK) {
      throw new IllegalStateException(name + " has completed");
    }
  }

  public synchronized void setRollbackOnly() {
    checkOpen();
    status = Status.STATUS_MARKED_ROLLBACK;
  }

  public synchronized void registerSynchronization(Synchronization s) throws RollbackException {
    checkOpen();
    if (status == Status.STATUS_MARKED_ROLLBACK) throw new RollbackException(name + " is marked for rollback");
    synchronizations.addElement(s);
  }

  /**
   * Runs each synchronization's beforeCompletion (one that fails marks it for rollback), then
   * completes it: committed, or rolled back with a RollbackException carrying the failure.
   */
  public void commit() throws RollbackException {
    if (getStatus() == Status.STATUS_ROLLEDBACK) throw new RollbackException(name + " has been rolled back");
    checkOpen();
    Throwable failure = null;
    for (int i = 0; i < synchronizations.size() && getStatus() == Status.STATUS_ACTIVE; i++) {
      try {
        ((Synchronization) synchronizations.elementAt(i)).beforeCompletion();
      } catch (Throwable t) {
        failure = t;
        setRollbackOnly();
      }
    }
    if (getStatus() != Status.STATUS_ACTIVE) {
      complete(Status.STATUS_ROLLEDBACK);
      throw new weblogic.transaction.RollbackException(name + " was rolled back"
        + (failure == null ? "" : ": " + failure), failure);
    }
    complete(Status.STATUS_COMMITTED);
  }

  /** Rolls it back; one rolled back already is left as it is. */
  public void rollback() {
    if (getStatus() == Status.STATUS_ROLLEDBACK) return;
    checkOpen();
    complete(Status.STATUS_ROLLEDBACK);
  }

  private void complete(int s) {
    synchronized (this) {
      status = s;
    }
    for (int i = 0; i < synchronizations.size(); i++) {
      try {
        ((Synchronization) synchronizations.elementAt(i)).afterCompletion(s);
      } catch (Throwable t) {
        log.error("Failure after the completion of " + name, t);
      }
    }
  }

  public boolean enlistResource(XAResource r) throws SystemException {
    throw new SystemException("Resources are not enlisted in " + name);
  }

  public boolean delistResource(XAResource r, int flag) throws SystemException {
    throw new SystemException("Resources are not enlisted in " + name);
  }

  public void setProperty(String key, Serializable value) {
    properties.put(key, value);
  }

  public Serializable getProperty(String key) {
    return (Serializable) properties.get(key);
  }

  public String toString() {
    return name;
  }
}
