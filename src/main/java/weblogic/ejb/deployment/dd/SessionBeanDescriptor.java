package weblogic.ejb.deployment.dd;

/**
 * A session bean: stateful or stateless, with container- or bean-managed transactions.
 */
public class SessionBeanDescriptor extends BeanDescriptor {

  final boolean stateful;
  final boolean beanManagedTx;

  SessionBeanDescriptor(boolean stateful, boolean beanManagedTx) {
    this.stateful = stateful;
    this.beanManagedTx = beanManagedTx;
  }

  public boolean isStateful() {
    return stateful;
  }

  public boolean usesBeanManagedTx() {
    return beanManagedTx;
  }
}
