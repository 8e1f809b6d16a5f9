/*
 * Static shortcuts to this JVM's one transaction manager, made on first use, and to the
 * transaction the current thread's ThreadStorage holds.
 */
package weblogic.transaction.utils;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import weblogic.common.internal.ThreadStorage;
import weblogic.transaction.internal.TransactionManagerImpl;

/**
 * The transaction manager of this JVM and the transaction of the thread.
 */
public final class TxUtils {

  private TxUtils() {}

  public static TransactionManager getTransactionManager() {
    return TransactionManagerImpl.getTransactionManager();
  }

  public static Transaction getTransaction() throws SystemException {
    // Null when the thread is in no transaction, as the manager's getTransaction returns.
    return ThreadStorage.current().getTransactionContext();
  }
}
