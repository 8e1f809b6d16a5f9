package weblogic.transaction;

import weblogic.utils.NestedThrowable;

/**
 * A transaction that was rolled back instead of committed, with what made it roll back.
 */
public class RollbackException extends javax.transaction.RollbackException implements NestedThrowable {

  private final Throwable nested;

  public RollbackException(String msg, Throwable nested) {
    super(msg);
    this.nested = nested;
  }

  public Throwable getNested() {
    return nested;
  }
}
