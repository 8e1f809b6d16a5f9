package weblogic.ejb.internal;

import weblogic.ejb.common.DeploymentException;

/**
 * A call on a home, or an EJB object of it, that has been undeployed or deployed again.
 */
public class RedeploymentException extends DeploymentException {
  public RedeploymentException(String msg) {
    super(msg);
  }
}
