package weblogic.common.internal;

import weblogic.security.acl.internal.AuthenticatedUser;

/**
 * What the server keeps per thread: the user the thread works for, the transaction it works in
 * and, on a client's thread, the naming environment whose user its remote calls carry.
 */
public final class ThreadStorage {

  private static final ThreadLocal slots = new ThreadLocal() {
    protected Object initialValue() {
      return new ThreadStorage();
    }
  };

  private AuthenticatedUser user;
  private weblogic.jndi.Environment environment;
  private javax.transaction.Transaction transaction;
  private final java.util.Stack preferredHosts = new java.util.Stack();

  private ThreadStorage() {}

  public static ThreadStorage current() {
    return (ThreadStorage) slots.get();
  }

  public AuthenticatedUser getUser() {
    return user;
  }

  public void setUser(AuthenticatedUser user) {
    this.user = user;
  }

  /** The naming environment of a client thread; server threads have none. */
  public weblogic.jndi.Environment getEnvironment() {
    return environment;
  }

  public void setEnvironment(weblogic.jndi.Environment environment) {
    this.environment = environment;
  }

  /** The transaction of the thread, which its remote calls carry; null when it has none. */
  public javax.transaction.Transaction getTransactionContext() {
    return transaction;
  }

  public void setTransactionContext(javax.transaction.Transaction transaction) {
    this.transaction = transaction;
  }

  /** The JVM that a clustered stub prefers for the thread's calls, until it is popped. */
  public void pushPreferredHost(weblogic.rjvm.JVMID host) {
    preferredHosts.push(host);
  }

  public void popPreferredHost() {
    preferredHosts.pop();
  }
}
