package weblogic.ejb.common;

import java.rmi.RemoteException;

import weblogic.ejb.deployment.dd.BeanDescriptor;

/**
 * A bean that cannot be deployed, or a home that is no longer deployed.
 */
public class DeploymentException extends RemoteException {

  public DeploymentException(String msg) {
    super(msg);
  }

  /** Names the bean of the descriptor; the cause follows the message. */
  public DeploymentException(String msg, Throwable cause, BeanDescriptor bd) {
    super("Bean " + bd.getEJBName() + ": " + msg, cause);
  }
}
