/*
 * Connects a session bean instance to the container: setContext, activation, passivation and
 * removal call the matching SessionBean methods, while begun, beforeCompletion and completed pass
 * transaction events on only when the bean implements SessionSynchronization. begun goes through
 * callback; the two completion events go through syncCallback and are dropped once the context is
 * invalid. getEJBLocalObject and getMessageContext always throw IllegalStateException.
 */
package weblogic.ejb.internal;

import javax.ejb.EJBLocalObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.xml.rpc.handler.MessageContext;

/**
 * The context of a session bean instance. A stateful bean that implements SessionSynchronization
 * hears of the transactions it takes part in.
 */
final class SessionEJBContext extends BaseEJBContext implements SessionContext {

  SessionEJBContext(EJBHomeImpl home, EnterpriseBean bean) {
    super(home, bean);
  }

  void setContext() throws Exception {
    ((SessionBean) bean).setSessionContext(this);
  }

  void activateBean() throws Exception {
    ((SessionBean) bean).ejbActivate();
  }

  void passivateBean() throws Exception {
    ((SessionBean) bean).ejbPassivate();
  }

  void removeBean() throws Exception {
    ((SessionBean) bean).ejbRemove();
  }

  /** It has joined a transaction. */
  void begun() throws Exception {
    if (bean instanceof SessionSynchronization) callback(((SessionSynchronization) bean)::afterBegin);
  }

  public void beforeCompletion() {
    if (bean instanceof SessionSynchronization && !invalid) syncCallback(((SessionSynchronization) bean)::beforeCompletion);
  }

  void completed(boolean committed) {
    if (bean instanceof SessionSynchronization && !invalid) {
      // The lambda captures committed, which is effectively final, so afterCompletion gets the
      // transaction's outcome.
      syncCallback(() -> ((SessionSynchronization) bean).afterCompletion(committed));
    }
  }

  public EJBLocalObject getEJBLocalObject() {
    throw new IllegalStateException("Beans have no local object");
  }

  public MessageContext getMessageContext() {
    throw new IllegalStateException("Session beans have no message context");
  }
}
