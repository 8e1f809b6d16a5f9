package weblogic.ejb.internal;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBHome;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import weblogic.common.internal.ThreadStorage;
import weblogic.ejb.extensions.ContainerException;
import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.EJBObject;
import weblogic.ejb.utils.StubUtils;
import weblogic.transaction.utils.TxUtils;
import weblogic.utils.Debug;
import weblogic.utils.NestedThrowable;
import weblogic.utils.PlatformConstants;
import weblogic.utils.StackTraceUtils;

/**
 * This class implements the javax.ejb.EJBObject remote interface. We use
 * this as the base class for our generated subclasses, each of which is
 * specialized for a bean. All the common methods between all the subclasses
 * can be defined here for inheritance.
 */
public abstract class BaseEJBObject
        implements EJBObject, PlatformConstants, MethodConstants {

    private static final boolean debug = false;
    /**
     * Read once when the class is initialized, so changing the property later has no effect on
     * existing objects.
     */
    protected static final boolean verboseCalls = EJBManagerImpl.callsDebugProp.getValue();

    // ==================================================================
    // PRIVATE DATA
    // ==================================================================

    protected EJBHomeImpl ejbHome;

    public void setEJBHome(EJBHome home) {
        // The cast means any home passed here must be an EJBHomeImpl, or a ClassCastException is
        // thrown.
        ejbHome = (EJBHomeImpl) home;
    }

    public abstract EJBContext getEJBContext();

    public abstract void setEJBContext(javax.ejb.EJBContext ctx);

    public abstract void setPrimaryKey(Object primaryKey);

    // ==================================================================
    // CONSTRUCTOR(S)
    // ==================================================================

    protected BaseEJBObject() {
    }

    protected BaseEJBObject(EJBHomeImpl h) {
        this.ejbHome = h;
    }

    // ==================================================================
    // PUBLIC & DEBUGGING METHODS
    // ==================================================================

    /**
     * Return true if this object is the same as obj
     * Return false otherwise
     *
     * @param obj Object to compare
     * @return boolean result of comparison
     */
    public final boolean equals(Object obj) {
        // Final and taken from Object, so two EJBObjects are equal only if they are the same
        // instance. Bean identity is compared through isIdentical instead.
        return super.equals(obj);
    }

    /**
     * Return hash code of the EJBObject
     */
    public final int hashCode() {
        // Kept identity-based so it stays consistent with equals.
        return super.hashCode();
    }

    /**
     * A nice description of this EJBObject
     */
    public String toString() {
        // Uses the identity hash so the text matches hashCode and calls no subclass method.
        return "EJBObject: '" + System.identityHashCode(this)
                + "', home: '" + ejbHome + "'";
    }

    /**
     * Checks that the home of this EJBObject is still deployed.
     *
     * @throws RemoteException if the home has been undeployed or redeployed
     */
    final void checkIfActive()
            throws RemoteException {
        // This runs on getEJBHome, getHandle and every preInvoke, so a stale reference fails on
        // its next use.
        if (ejbHome.isUndeployed()) {
            String s = "EJBHome: '" + ejbHome + "' has been undeployed or "
                    + "redeployed.";
            throw new RedeploymentException(s);
        }
    }

    /**
     * Return the EJBHome of this EJBObject
     *
     * @return the home itself, or a stub for it
     */
    public final EJBHome getEJBHome()
            throws RemoteException {
        checkIfActive();

        // Return Stub unless the home is called by reference
        if (ejbHome.isCallByReference()) {
            // Otherwise a stub is returned, never the implementation itself.
            return ejbHome;
        } else {
            return (EJBHome) StubUtils.getStubForObject(ejbHome);
        }
    }

    /**
     * Return a handle for the EJBObject
     *
     * @return Handle for the EJBObject
     */
    public final Handle getHandle()
            throws RemoteException {
        checkIfActive();
        // A handle is only handed out after the activity check passes.
        return new HandleImpl(this);
    }

    /**
     * Return primary key for this EJBObject
     *
     * @return primary key for this EJBObject
     */
    public abstract Object getPrimaryKey()
            throws RemoteException;

    /**
     * Check if this object is identical to object
     * @param obj Object to be compared
     * @return true if this object is identical, false otherwise
     */
    public abstract boolean isIdentical(javax.ejb.EJBObject obj)
            throws RemoteException;

    // ==================================================================
    //                     EJBOBJECT INTERFACE METHODS
    // ==================================================================

    /**
     * Remove this EJBObject from the container.
     *
     * We do security checks here, before passing the remove
     * request on to our subclass.
     */
    public void remove()
            throws RemoteException, RemoveException {

        MethodInfo mi = findMethodInfo("remove()");
        if (!checkAccess(mi)) {
            throw new java.rmi.RemoteException("Security violation: "
                    + "insufficient permission to access method");
        }
        // remove(MethodInfo) does no access check of its own. Callers of removeFromHome must do
        // any check themselves.
        remove(mi);
    }

    /**
     * Removes this EJBObject without the security check done by remove().
     */
    public final void removeFromHome(MethodInfo methodInfo)
            throws RemoteException, RemoveException {
        remove(methodInfo);
    }

    /**
     * Internal remove called by remove() and removeFromHome
     */
    protected abstract void remove(MethodInfo methodInfo)
            throws RemoteException, RemoveException;

    // ==================================================================
    // LOCKING & SYNCHRONIZATION CODE
    // ==================================================================

    /**
     * Get context associated with method call on this EJBObject
     *
     * @param methodInfo methodInfo of the EJBObject
     * @param type The type of the invocation
     * @return EJBContext for this ejb object
     */
    abstract BaseEJBContext getContextForInvoke(MethodInfo methodInfo, int type)
            throws Exception;

    /**
     * Returns a lock object for entity bean synchronization housekeeping.
     */
    static final Object getEntityLockClient(Transaction transaction) {

        // null transaction means non-tx beans, which lock on the thread.
        if (transaction == null) {
            // Non-transactional entity calls on one thread share one lock client, so nested calls
            // from that thread match.
            return Thread.currentThread();
        }
        return transaction;
    }

    /**
     * Bean-managed transactions can last longer than the method in which
     * they are started, so they all lock on this shared object instead of
     * the transaction.
     */
    private static final Object bmtxLockObject = new Object();

    /**
     * Gets the proper transaction object for locking (and maybe
     * releasing) the bean.
     *
     * @param transaction -- the tx the client is currently using
     * @param isBMTX -- true if the client is attempting a bean managed transaction
     * @return transaction object to lock upon
     */
    static final Object getSessionLockClient(Transaction transaction, boolean isBMTX) {
        // Bean-managed transactions are hard to handle, so we need to
        // lock on a specific object rather then the transaction.
        if (isBMTX) {
            // Every bean-managed call gets this one object, whatever the thread or transaction,
            // because a transaction the bean begins may outlive the method.
            return bmtxLockObject;
        }

        // NULL transaction means non-tx beans;
        // Use Thread so that non-tx beans are reentrant.
        if (transaction == null) {
            return Thread.currentThread();
        }

        // Otherwise lock on the transaction.
        return transaction;
    }

    /**
     * Check for reentrant access and throw an exception if this EJBObject is
     * being used reentrantly in a non-reentrant bean.
     *
     * @exception RemoteException if the EJBObject has already been
     * active.
     */
    final void checkReentrance(BaseEJBContext ctx)
            throws RemoteException {
        // if deployment descriptor doesn't allow reentrant access
        // and the EJBObject is usd reentrantly
        // throw a RemoteException - else just return
        if ((ctx.isBusy()) && !ejbHome.isReentrant()) {
            // A busy context means a call is already in progress on it.
            String s = "EJBHome: '" + ejbHome + "' is not reentrant";
            throw new RemoteException(s);
        }
    }

    // ==================================================================
    // INTERNAL TRANSACTION & SECURITY CODE
    // ==================================================================

    /**
     * Return true if access to this method is allowed for the
     * current principal
     *
     * @return boolean, true = the method is allowed
     */
    private boolean checkAccess(MethodInfo methodInfo) {
        return ejbHome.checkAccess(methodInfo);
    }

    /**
     * Return the transaction attribute this EJB intends to use in a transaction
     *
     * @param methodInfo Method information object associated with this transaction
     * @return representation of transaction attribute EJB intends to use
     * in transaction
     */
    private short getTransactionAttribute(MethodInfo methodInfo) {
        short _transactionAttribute = methodInfo.getTransactionAttribute();
        // -1 means unset. The default 2 is TX_SUPPORTS in the mapping used by setupTransaction.
        if (_transactionAttribute != -1) {
            return _transactionAttribute;
        }
        // unset attribute defaults to TX_SUPPORTS
        return 2;

    }

    /**
     * Set the Isolation Level for the given transaction
     *
     * @param methodInfo MethodInfo object associated with this transaction
     */
    private void setIsolationLevel(Transaction tx, MethodInfo methodInfo) {
        // The transaction must be a weblogic.jts.common.Transaction, or the cast throws.
        weblogic.jts.common.Transaction
                weblogicTransaction =
                (weblogic.jts.common.Transaction)tx;

        int isolationLevel = methodInfo.getTxIsolationLevel();

        // If this is a persistent-store bean and the method doesn't specify
        // an isolation level (-1), default to TRANSACTION_SERIALIZABLE
        if (ejbHome.isPersistentStore() &&
                (isolationLevel == -1)) {

            // Only persistent-store beans get a default. Other beans with -1 leave the property
            // unset.
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }

        if (isolationLevel != -1) {
            // For example, the serializable default stores Integer 8, the value of
            // Connection.TRANSACTION_SERIALIZABLE.
            weblogicTransaction.setProperty("ISOLATION LEVEL",
                    new Integer(isolationLevel));
        }
    }

    /**
     * setupTransaction must act on transactions following
     * TX_NOT_SUPPORTED, TX_REQUIRED, TX_SUPPORTS, TX_REQUIRES_NEW, TX_MANDATORY
     * or TX_NEVER.
     */
    private void setupTransaction(Transaction transaction,
                                  MethodInfo methodInfo,
                                  int type)
            throws TransactionRolledbackException, RemoteException,
            SystemException {
        // True for any type with bit 0 or bit 1 set, e.g. 1, 2 or 3; 0 and 4 fall through. The
        // suspended transaction is not kept here. postInvoke resumes callerTx.
        if (ejbHome.isSessionBean()
                && ((type & 3) != 0)) {
            // Session bean ejbCreate/ejbRemove never runs in a transaction.
            TxUtils.getTransactionManager().suspend();
            return;
        }

        // Bean-managed beans never run in the caller's transaction. Their calls lock on
        // bmtxLockObject instead.
        if (ejbHome.usesBeanManagedTx()) {
            // Bean-managed transactions: suspend the caller's transaction.
            TxUtils.getTransactionManager().suspend();
            return;
        }

        // Container-managed transaction.
        short txAttribute = getTransactionAttribute(methodInfo);

        // Read-only beans always run as TX_NOT_SUPPORTED.
        if (ejbHome.isReadOnlyEJB()) {
            // This is forced before checkTxValid, so the caller's transaction status is not
            // checked and the transaction is suspended.
            txAttribute = 0;
        }

        // Invalid transactions should never get this far.
        checkTxValid(transaction, txAttribute);

        // OK, handle transaction.
        switch (txAttribute) {
            case 1: // TX_REQUIRED
                // If has no tx, make one.
                if (transaction == null) {
                    TransactionManager tm =
                            TxUtils.getTransactionManager();
                    // Integer division truncates, e.g. 1500 ms gives 1 s. Anything under 1000 ms
                    // gives 0, which under JTA restores the transaction service's default timeout.
                    int timeoutSecs =
                            (int)
                                    (ejbHome.getTransactionTimeoutMS()
                                            / 1000);

                    // The timeout must be set before begin, because it only applies to
                    // transactions begun afterwards on this thread; 0 after begin gives the
                    // thread's later transactions the default again.
                    tm.setTransactionTimeout(timeoutSecs);
                    try {
                        tm.begin();
                        tm.setTransactionTimeout(0);
                    } catch (NotSupportedException ex) {
                        // begin throws NotSupportedException when the thread already has a
                        // transaction. InvalidTransactionException is a RemoteException, so the
                        // caller sees a remote failure.
                        throw new InvalidTransactionException(
                                "Transaction could not begin:\n"
                                        + ex.getMessage());
                    }

                    // Isolation is set only on a transaction the container began. A caller's
                    // existing transaction is left untouched.
                    setIsolationLevel(tm.getTransaction(), methodInfo);
                    return;
                }

                // If has a tx, do nothing
                return;
            case 2: // TX_SUPPORTS
                // Use the caller's tx, if any
                return;
            case 0: // TX_NOT_SUPPORTED
                // If client has tx, suspend it
                TxUtils.getTransactionManager().suspend();
                return;
            case 3: // TX_REQUIRES_NEW
                // If has a tx, suspend it, then start a new tx
                TxUtils.getTransactionManager().suspend();
                TransactionManager tm =
                        TxUtils.getTransactionManager();
                int timeoutSecs =
                        (int)
                                (ejbHome.getTransactionTimeoutMS()
                                        / 1000);
                tm.setTransactionTimeout(timeoutSecs);
                try {
                    tm.begin();
                    tm.setTransactionTimeout(0);
                } catch (NotSupportedException ex) {
                    throw new InvalidTransactionException(
                            "Transaction could not begin:\n"
                                    + ex.getMessage());
                }
                setIsolationLevel(tm.getTransaction(), methodInfo);
                return;
            case 4: // TX_MANDATORY
                // If has no tx, throw TxRequired
                if (transaction == null) {
                    // TransactionRequiredException is a RemoteException subtype.
                    throw new TransactionRequiredException(
                            "Method: '"
                                    + methodInfo.getMethodName()
                                    + "' specifies transaction attribute as "
                                    + "TX_MANDATORY");
                }
                // If has a tx, do nothing
                return;
            case 5: // TX_NEVER
                // If client has tx, throw exception
                if (transaction != null) {
                    throw new RemoteException("Method "
                            + methodInfo.getMethodName()
                            + " is marked TX_NEVER, "
                            + "but was called within a transaction."
                    );
                }
                // else, just continue
                return;
            default:
                // Reached for any stored attribute outside 0 to 5.
                throw new weblogic.utils.AssertionError("Transaction attribute: '"
                        + methodInfo.getTransactionAttribute()
                        + "' not recognized");
        }
    }

    /**
     * Check transaction to see if its valid.
     *
     * @param tx  transasction to be checked
     * @param txAttribute Transaction attribute of method being called
     * @exception TransactionRolledbackException If transaction is rolled back or being rolled back.
     * @exception InvalidTransactionException If transaction is invalid or already completed.
     */
    private void checkTxValid(Transaction tx, short txAttribute)
            throws TransactionRolledbackException,
            InvalidTransactionException,
            SystemException {
        // If tx context isn't needed (TX_NEVER, TX_NOT_SUPPORTED,
        // TX_REQUIRES_NEW), then don't check it
        if ((txAttribute == 5) ||
                (txAttribute == 0) ||
                (txAttribute == 3)) {
            // These attributes never run in the caller's transaction, so its status is irrelevant.
            return;
        }
        // if tx is null, then we've done as best as we can
        if (tx == null) {
            return;
        }
        // check status
        switch (tx.getStatus()) {
            case Status.STATUS_MARKED_ROLLBACK:
            case Status.STATUS_ROLLEDBACK:
            case Status.STATUS_ROLLING_BACK: {
                // Always throws, so there is no fall-through into the next group.
                throwTransactionRolledbackException("Transaction: '" + tx
                        + "' has been rolled back", null);
                // NOT REACHED.
            }
            case Status.STATUS_PREPARED:
            case Status.STATUS_COMMITTED:
            case Status.STATUS_UNKNOWN:
            case Status.STATUS_NO_TRANSACTION:
            case Status.STATUS_PREPARING:
            case Status.STATUS_COMMITTING: {
                // illegal tx for EJB
                throw new InvalidTransactionException(
                        "Transaction: '" + tx
                                + "' is invalid or already completed");
            }
            // Reached for STATUS_ACTIVE, which is the only state in which a call may proceed.
            default: {
                return;
            }
        }
    }


    // ==================================================================
    // Internal Helper Methods
    // ==================================================================

    /**
     * Given the method name, return a methodInfo indicating what
     * transaction attribute this bean employs
     */
    protected MethodInfo findMethodInfo(String methodName) {
        return ejbHome.findMethodInfo(methodName);
    }

    /**
     * Prepares the invocation of a method on the bean: checks the home,
     * access rights and transaction, and returns the context to invoke on.
     * This method is called from a generated EJBObject.
     *
     * @param type The type of the invocation
     * @return the EJBContext to invoke on
     * @throws PreInvokeException wrapping whatever went wrong
     */
    protected final EJBContext preInvoke(MethodInfo methodInfo, int type)
            throws PreInvokeException {

        // Declared outside the try so the catch can compare it. It is captured before
        // setupTransaction suspends or begins anything, so it always names the caller's
        // transaction.
        Transaction callerTx = null;

        try {
            // The environment is not popped on failure here. postInvoke pops it in its finally,
            // which is why postInvoke must follow even a failed preInvoke.
            ejbHome.pushEnvironment();
            callerTx = TxUtils.getTransaction();
            if (verboseCalls) {
                Debug.say("preInvoke method: '"
                        + methodInfo.getMethodName()
                        + "', caller's tx: '"
                        + callerTx + "'");
            }

            checkIfActive();

            // A remove skips the access check.
            if ((type != REMOVE) && !checkAccess(methodInfo)) {
                throw new java.rmi.RemoteException("Security violation: "
                        + "insufficient permission to access method");
            }

            setupTransaction(callerTx, methodInfo, type);
            return getContextForInvoke(methodInfo, type);
        } catch (Throwable t) {
            Transaction invokeTx = null;

            // If a transaction other than the caller's is now active,
            // we started it, so roll it back.

            try {
                invokeTx = TxUtils.getTransaction();
            } catch (SystemException se) {
                // Ok, went as far as we could...
                ejbHome.log(
                        "Exception obtaining transaction: "
                                + StackTraceUtils.throwable2StackTrace(se));
            }

            // A current transaction that differs from the caller's was begun by setupTransaction,
            // so it is rolled back with no context. A caller's transaction that was only suspended
            // is not resumed here.
            if ((invokeTx != null) && (invokeTx != callerTx)) {
                this.rollback(null, invokeTx, t);
            }

            // Every throwable, Errors included, is wrapped. handleException unwraps it later.
            throw new PreInvokeException(t);
        }
    }

    private void handlePreInvokeException(PreInvokeException e) throws Exception {
        throwAnException(e.getNested());
    }

    /**
     * Returns whether the input throwable is an application exception,
     * i.e. not a runtime exception, error, ContainerException,
     * SQLException or RemoteException.
     */
    private boolean isAppException(Throwable t) {
        // Application exceptions are the remaining checked ones. SQLException and RemoteException
        // count as system failures even though they are checked.
        return !(t instanceof java.lang.RuntimeException) &&
                !(t instanceof java.lang.Error) &&
                !(t instanceof ContainerException) &&
                !(t instanceof SQLException) &&
                !(t instanceof java.rmi.RemoteException);
    }

    /**
     * Anything that isn't an application exception is a system exception.
     */
    private boolean isSystemException(Throwable t) {
        return (!isAppException(t));
    }

    /**
     * Rethrows exceptions as they are and wraps other throwables
     * in a RemoteException.
     */
    private void throwAnException(Throwable t) throws Exception {
        // Errors and other non-Exception throwables become a RemoteException that carries the
        // stack trace text and keeps the original as the cause.
        if (t instanceof Exception) {
            throw (Exception) t;
        } else {
            throw new java.rmi.RemoteException(
                    StackTraceUtils.throwable2StackTrace(t), t);
        }
    }

    /**
     * Handles an exception thrown within a transaction the container started.
     */
    private void handleExceptionInOurTx(Throwable t,
                                        BaseEJBContext ejbContext,
                                        Transaction invokeTx) throws Exception {
        // An application exception on a transaction not marked rollback-only still commits the
        // container's transaction before it is rethrown.
        if (isAppException(t) && (!ejbContext.getRollbackOnly())) {
            // If we can commit harmlessly, do so
            try {
                postInvokeOurTx(ejbContext, invokeTx);
            } catch (Exception commitException) {
                // a failed commit replaces the application exception
                t = commitException;
            }
            throw (Exception) t;
        } else {
            // Should only be in SYSTEM_ERROR state if it's not an app exception
            if (isSystemException(t)) {
                // An application exception with rollback-only set rolls back, but the bean stays
                // valid.
                ejbContext.setInvalid();
            }
            try {
                // A rollback failure is only logged. The original throwable is still the one
                // thrown.
                rollback(ejbContext, invokeTx, t);
            } catch (Exception e) {
                // Not much to do!
                ejbHome.log(
                        "Exception during rollback of transaction: "
                                + StackTraceUtils.throwable2StackTrace(e)
                );
            }

            // Either we're SYSTEM_ERROR or we couldn't commit for some other
            // reason.  Either way everything was rolledback, so we can
            // rethrow this.
            throwAnException(t);
        }
    }


    private void handleExceptionInBMTx(Throwable t,
                                       BaseEJBContext ejbContext) throws Exception {
        // The bean may have left a transaction of its own on the thread.

        Transaction invokeTx = TxUtils.getTransaction();

        if (isAppException(t)) {
            if (ejbHome.isStatelessSessionBean()) {
                ejbContext.afterCompletion(Status.STATUS_UNKNOWN);
            }
            // A transaction the bean left active is completed through postInvokeBeanTx. Any
            // failure there is logged, and the application exception is still thrown.
            if ((invokeTx != null)
                    && (invokeTx.getStatus() == Status.STATUS_ACTIVE)) {
                try {
                    postInvokeBeanTx(ejbContext, invokeTx);
                } catch (Exception e) {
                    // Catch this explosion silently, and log it for debuggers.
                    ejbHome.log(e.getMessage()
                            + StackTraceUtils.throwable2StackTrace(e));
                }
            } else {
                postInvokeNoTx(ejbContext);
            }
            throw (Exception) t;
        } else {
            // System error
            ejbContext.setInvalid();

            if (invokeTx != null) {

                // Order matters: rollback first, then afterCompletion with ROLLEDBACK, then the
                // exception that carries the cause.
                rollback(ejbContext, invokeTx, t);

                ejbContext.afterCompletion(Status.STATUS_ROLLEDBACK);

                throwTransactionRolledbackException(
                        "Transaction: '" + invokeTx
                                + "' rolled back due to EJB exception:"
                                + EOL
                                + StackTraceUtils.throwable2StackTrace(t),
                        t);
            } else {
                // no transaction: log and throw a RemoteException
                String msg = "Exception in non-transactional EJB invoke:" + EOL
                        + StackTraceUtils.throwable2StackTrace(t);
                ejbHome.log(msg);
                ejbContext.afterCompletion(Status.STATUS_UNKNOWN);
                throw new java.rmi.RemoteException(msg, t);
            }
        }
    }

    /**
     * Handles an exception thrown within the caller's transaction.
     * A system exception invalidates the bean and rolls back the
     * caller's transaction.
     */
    private void handleExceptionInCallerTx(Throwable t,
                                           BaseEJBContext ejbContext,
                                           Transaction callerTx)
            throws Exception {
        if (isAppException(t)) {
            if (ejbHome.isStatelessSessionBean()) {
                ejbContext.afterCompletion(Status.STATUS_MARKED_ROLLBACK);
            }
            // The caller's transaction is neither marked nor rolled back for an application
            // exception, so the caller decides its outcome.
            throw (Exception) t;
        } else {
            // System error
            ejbContext.setInvalid();

            // A system exception rolls back the caller's own transaction, not just this call's
            // work.
            rollback(ejbContext, callerTx, t);

            throwTransactionRolledbackException(
                    "Transaction: '" + callerTx
                            + "' rolled back due to EJB exception:"
                            + EOL
                            + StackTraceUtils.throwable2StackTrace(t),
                    t);
        }
    }

    private void handleExceptionInNoTx(Throwable t,
                                       BaseEJBContext ejbContext) throws Exception {

        String errorMsg = "Exception in non-transactional EJB invoke:"
                + EOL + StackTraceUtils.throwable2StackTrace(t);

        if (!isAppException(t)) {
            // System exception: log it and invalidate the bean.
            ejbHome.log(errorMsg);
            ejbContext.setInvalid();
        }

        // Called for both application and system exceptions.
        ejbContext.afterCompletion(Status.STATUS_UNKNOWN);

        if (isAppException(t)) {
            throw (Exception) t;
        } else {
            throw new java.rmi.RemoteException(errorMsg, t);
        }
    }

    private void handleException(BaseEJBContext ejbContext,
                                 Transaction callerTx,
                                 Transaction invokeTx,
                                 Throwable t) throws Exception {
        if (t instanceof PreInvokeException) {
            // This always throws, so PreInvokeException never reaches the dispatch below.
            handlePreInvokeException((PreInvokeException) t);
        }

        if (ejbHome.usesBeanManagedTx()) {
            handleExceptionInBMTx(t, ejbContext);
        } else {
            // A null invokeTx means no transaction. Equal to callerTx means the caller's
            // transaction. Anything else was begun by the container.
            if (invokeTx == null) {
                handleExceptionInNoTx(t, ejbContext);
            } else {
                if (invokeTx == callerTx) {
                    handleExceptionInCallerTx(t,
                            ejbContext,
                            callerTx);
                } else {
                    handleExceptionInOurTx(t, ejbContext, invokeTx);
                }
            }
        }
    }


    /**
     * Invoke afterInvoke for a method on the bean.
     * This method is called from a generated EJBObject, Specifically, postInvoke will always
     * be called after preInvoke.
     *
     * @param e will be null if no exception occurred, otherwise
     *          it will be the Exception that was thrown.
     */
    protected final void postInvoke(EJBContext ejbContext,
                                    Transaction callerTx,
                                    Transaction invokeTx,
                                    MethodInfo methodInfo,
                                    Throwable e) throws Exception {
        // the transaction the container started for this call, if any
        Transaction ourTx = null;


        try {
            // Set only for a transaction the container began, so only that one is committed here
            // and cleared from the thread.
            if ((invokeTx != null) && (invokeTx != callerTx)) {
                ourTx = invokeTx;
            }

            if (verboseCalls) {
                Debug.say("postInvoke method: '"
                        + methodInfo.getMethodName()
                        + "', txCaller: '"
                        + callerTx
                        + "', txInvoke: '"
                        + invokeTx + "'");
            }

            BaseEJBContext ejbContext2 = (BaseEJBContext) ejbContext;

            try {
                // This changes state to POST_INVOKE
                if (ejbContext2 != null) {
                    // afterInvoke runs before any exception handling or commit.
                    ejbContext2.afterInvoke();
                }
            } catch (Exception anException) {
                // With a transaction, this throws and the original exception e is not handled.
                // Without one, normal handling continues.
                ejbContext2.setInvalid();
                if (invokeTx != null) {
                    rollback(ejbContext2, invokeTx, anException);

                    throwTransactionRolledbackException(
                            "Transaction: '" + invokeTx
                                    + "' rolled back due to EJB exception:"
                                    + EOL
                                    + StackTraceUtils.throwable2StackTrace(
                                    anException),
                            anException);
                }
            }


            if (e != null) {
                handleException(ejbContext2, callerTx, invokeTx, e);
            } else {
                if (ejbHome.usesBeanManagedTx()) {
                    // If the bean left an active transaction on the thread,
                    // let postInvokeBeanTx deal with it.

                    Transaction clientTx = TxUtils.getTransaction();
                    if ((clientTx != null)
                            && (clientTx.getStatus()
                            == Status.STATUS_ACTIVE)) {
                        postInvokeBeanTx(ejbContext2, clientTx);
                    } else {
                        postInvokeNoTx(ejbContext2);
                    }
                } else {
                    if (ourTx != null) {
                        try {
                            postInvokeOurTx(ejbContext2, ourTx);
                        } catch (RollbackException ex) {
                            RemoteException ex2;
                            // A RollbackException is turned into a RemoteException subtype. The
                            // WebLogic variant also passes its original cause on as detail.
                            ex2 = new TransactionRolledbackException(ex.getMessage());
                            if (ex instanceof weblogic.transaction.RollbackException) {
                                Throwable nested = NestedThrowable.Util.getOriginalException(
                                    (weblogic.transaction.RollbackException)ex);
                                if (nested != null) {
                                    ex2.detail = nested;
                                }
                            }
                            throw ex2;
                        }
                    } else if ((invokeTx == null)
                            || (ejbHome.isStatelessSessionBean())) {
                        // For a non-stateless bean in the caller's transaction nothing is done
                        // here. Completion is left to that transaction.
                        postInvokeNoTx(ejbContext2);
                    }
                }
            }
        }
        finally {
            try {
                // Nested in try so the transaction cleanup below runs even if popping fails.
                ejbHome.popEnvironment();
            } finally {
                // The container's transaction is detached from the thread before resume, since JTA
                // resume fails while the thread is associated with another transaction.
                if (ourTx != null) {
                    ThreadStorage.current().setTransactionContext(null);
                }
                if (callerTx != null) {
                    int status = callerTx.getStatus();
                    // A caller's transaction that has already ended is not resumed.
                    if (status != Status.STATUS_NO_TRANSACTION) {
                        TxUtils.getTransactionManager().resume(callerTx);
                    }
                }
            }
        }
    }

    // Methods that postInvoke can call.
    // These vary depending on the containermanaged or beanmanaged
    // transaction attribute of the EJBObject.

    abstract void postInvokeOurTx(BaseEJBContext ejbContext, Transaction invokeTx)
            throws Exception;

    abstract void postInvokeBeanTx(BaseEJBContext ejbContext, Transaction invokeTx)
            throws Exception;

    abstract void postInvokeNoTx(BaseEJBContext ejbContext)
            throws Exception;

    abstract void rollback(BaseEJBContext ejbContext, Transaction invokeTx, Throwable anException);

    private String tx2String(short txAttr) {
        switch (txAttr) {
            case 0:
                return "TX_NOT_SUPPORTED";
            case 3:
                return "TX_REQUIRES_NEW";
            case 1:
                return "TX_REQUIRED";
            case 2:
                return "TX_SUPPORTS";
            case 4:
                return "TX_MANDATORY";
            case 5:
                return "TX_NEVER";
            default:
                return "UNKNOWN TX ATTRIBUTE " + txAttr;
        }
    }

    private void throwTransactionRolledbackException(String msg, Throwable nested)
            throws TransactionRolledbackException {
        TransactionRolledbackException ex =
                new TransactionRolledbackException(msg);
        // detail carries the cause to remote callers and may be null.
        ex.detail = nested;
        throw ex;
    }


}
