package weblogic.ejb.internal;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.utils.StubUtils;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import weblogic.transaction.utils.TxUtils;

/**
 * A bean instance's context: the instance, its home, the EJB object it serves and its primary
 * key, the owner of its lock, and its state: busy while a call runs on it, invalid after a
 * system exception, removed after ejbRemove, pinned and cached in a cache, passivated. It is the
 * instance's Synchronization with the transaction it works in, and is released when that
 * completes, or when a call ends outside a transaction.
 */
public abstract class BaseEJBContext implements EJBContext, Synchronization {

  /** A call of the instance, with its bean's environment in force. */
  interface Callback {
    void run() throws Exception;
  }

  final EJBHomeImpl home;
  EnterpriseBean bean;
  BaseEJBObject eo;
  Object primaryKey;
  Object owner;
  Transaction tx;
  Transaction beanTx;
  boolean busy, invalid, removed, cached, pinned, needsRefresh, contextSet, activated, referenced;
  long lastUsed, idleSince;
  byte[] state;
  Object[] held;

  BaseEJBContext(EJBHomeImpl home, EnterpriseBean bean) {
    this.home = home;
    this.bean = bean;
  }

  /** setSessionContext or setEntityContext. */
  abstract void setContext() throws Exception;

  abstract void activateBean() throws Exception;

  abstract void passivateBean() throws Exception;

  abstract void removeBean() throws Exception;

  void callback(Callback c) throws Exception {
    home.pushEnvironment();
    try {
      c.run();
    } finally {
      home.popEnvironment();
    }
  }

  /** The same where a failure must be an EJBException. */
  void syncCallback(Callback c) {
    try {
      callback(c);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  /** Gives the instance its context, once. */
  void callSetEJBContext() {
    if (!contextSet) {
      contextSet = true;
      syncCallback(this::setContext);
    }
  }

  /** Registers it with the transaction; false when it is registered already. */
  boolean register(Transaction t) throws Exception {
    if (tx == t) return false;
    t.registerSynchronization(this);
    tx = t;
    return true;
  }

  public void beforeCompletion() {
  }

  /** A transaction it was registered with has completed, or a call outside one has ended. */
  public void afterCompletion(int status) {
    boolean registered = tx != null;
    tx = null;
    if (registered) completed(status == Status.STATUS_COMMITTED);
    release();
  }

  void completed(boolean committed) {
  }

  /** Back to its home's pool, or unbound from its cache. */
  void release() {
    if (home.isStatelessSessionBean()) home.releaseEJBContext(this);
    else ((StatefulEJBCache) home.getEJBCache()).releaseEJBContext(this, owner);
  }

  boolean isBusy() {
    return busy;
  }

  void afterInvoke() {
    busy = false;
  }

  void setInvalid() {
    invalid = true;
  }

  boolean isInvalid() {
    return invalid;
  }

  boolean isRemoved() {
    return removed;
  }

  void pin() {
    pinned = true;
  }

  void unpin() {
    pinned = false;
  }

  void setCached(boolean b) {
    cached = b;
  }

  boolean isCached() {
    return cached;
  }

  void setNeedsRefresh(boolean b) {
    needsRefresh = b;
  }

  /** The view of its EJB object. */
  public javax.ejb.EJBObject getEJBObject() {
    return eo == null ? null : EJBViewHandler.viewOf(eo);
  }

  void setEJBObject(BaseEJBObject eo) {
    this.eo = eo;
  }

  public Object getPrimaryKey() {
    return primaryKey;
  }

  void setPrimaryKey(Object pk) {
    primaryKey = pk;
  }

  public javax.ejb.EJBHome getEJBHome() {
    return (javax.ejb.EJBHome) StubUtils.getStubForObject(home);
  }

  public EJBLocalHome getEJBLocalHome() {
    throw new IllegalStateException("Beans have no local home");
  }

  /** The properties of an EJB 1.0 bean: it has none. */
  public Properties getEnvironment() {
    return new Properties();
  }

  public Identity getCallerIdentity() {
    return (Identity) getCallerPrincipal();
  }

  /** The user the call runs for; "guest" when nobody logged in. */
  public Principal getCallerPrincipal() {
    User u = Security.getCurrentUser();
    return u != null ? u : new User("guest", home.getRealm());
  }

  public boolean isCallerInRole(Identity role) {
    return isCallerInRole(role.getName());
  }

  public boolean isCallerInRole(String role) {
    return home.getSecurityRoleMapping().isPrincipalInRole(Security.getCurrentUser(), role);
  }

  public UserTransaction getUserTransaction() {
    if (!home.usesBeanManagedTx()) throw new IllegalStateException(home + " has container-managed transactions");
    return (UserTransaction) TxUtils.getTransactionManager();
  }

  private Transaction transaction() {
    try {
      Transaction t = TxUtils.getTransaction();
      if (t != null) return t;
    } catch (SystemException e) {
      // as none
    }
    throw new IllegalStateException("The call has no transaction");
  }

  public void setRollbackOnly() {
    try {
      transaction().setRollbackOnly();
    } catch (SystemException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public boolean getRollbackOnly() {
    try {
      return transaction().getStatus() == Status.STATUS_MARKED_ROLLBACK;
    } catch (SystemException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public TimerService getTimerService() {
    throw new IllegalStateException("Beans have no timer service");
  }

  public String toString() {
    return "context of " + home + (primaryKey == null ? "" : " " + primaryKey);
  }
}
