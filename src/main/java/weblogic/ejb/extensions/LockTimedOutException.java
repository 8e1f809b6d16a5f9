package weblogic.ejb.extensions;

/**
 * A bean's lock that another owner held longer than the caller would wait.
 */
public class LockTimedOutException extends Exception {
  public LockTimedOutException(String msg) {
    super(msg);
  }
}
