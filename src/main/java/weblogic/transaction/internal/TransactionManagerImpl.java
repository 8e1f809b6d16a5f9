package weblogic.transaction.internal;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import weblogic.common.internal.ThreadStorage;

/**
 * The transaction manager, which is also the UserTransaction of server code
 * (java:comp/UserTransaction) and of clients (javax.transaction.UserTransaction in the naming tree;
 * it travels to a client by value). A thread's transaction is kept in its ThreadStorage, in
 * whichever JVM the thread runs. Transactions live in the server: a client begins them, and calls
 * them, through stubs, and each of its remote calls carries its thread's transaction.
 */
public final class TransactionManagerImpl implements TransactionManager, UserTransaction, Serializable {

  /** Begins the server's transactions; a client calls it through its stub. */
  public interface Coordinator extends Remote {
    Transaction begin(int timeoutSeconds) throws RemoteException;
  }

  private static TransactionManagerImpl theOne;
  private static final ThreadLocal timeouts = new ThreadLocal();

  private final Coordinator coordinator;

  private TransactionManagerImpl(Coordinator coordinator) {
    this.coordinator = coordinator;
  }

  /** The server's, which begins the transactions in this JVM. */
  public static synchronized TransactionManagerImpl getTransactionManager() {
    if (theOne == null) theOne = new TransactionManagerImpl(TransactionImpl::new);
    return theOne;
  }

  public Transaction getTransaction() {
    return ThreadStorage.current().getTransactionContext();
  }

  public void begin() throws NotSupportedException, SystemException {
    if (getTransaction() != null) {
      throw new NotSupportedException("The thread is in transaction " + getTransaction() + " already");
    }
    Integer secs = (Integer) timeouts.get();
    try {
      ThreadStorage.current().setTransactionContext(coordinator.begin(secs == null ? 0 : secs.intValue()));
    } catch (RemoteException e) {
      SystemException se = new SystemException("Cannot begin a transaction: " + e);
      se.initCause(e);
      throw se;
    }
  }

  /** Completes the thread's transaction, which the thread then leaves. */
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
                              SystemException {
    Transaction tx = suspend();
    if (tx == null) throw new IllegalStateException("The thread has no transaction");
    tx.commit();
  }

  public void rollback() throws SystemException {
    Transaction tx = suspend();
    if (tx == null) throw new IllegalStateException("The thread has no transaction");
    tx.rollback();
  }

  public void setRollbackOnly() throws SystemException {
    Transaction tx = getTransaction();
    if (tx == null) throw new IllegalStateException("The thread has no transaction");
    tx.setRollbackOnly();
  }

  public int getStatus() throws SystemException {
    Transaction tx = getTransaction();
    return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
  }

  /** Seconds the transactions this thread begins from now on may last; 0 for the default. */
  public void setTransactionTimeout(int seconds) throws SystemException {
    if (seconds < 0) throw new SystemException("Negative transaction timeout " + seconds);
    timeouts.set(Integer.valueOf(seconds));
  }

  public Transaction suspend() {
    Transaction tx = getTransaction();
    ThreadStorage.current().setTransactionContext(null);
    return tx;
  }

  /** The thread takes the transaction up again; resuming the one it is in does nothing. */
  public void resume(Transaction tx) throws InvalidTransactionException {
    Transaction current = getTransaction();
    if (current != null && current != tx) {
      throw new IllegalStateException("The thread is in transaction " + current + " already");
    }
    ThreadStorage.current().setTransactionContext(tx);
  }
}
