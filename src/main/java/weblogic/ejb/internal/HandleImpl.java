package weblogic.ejb.internal;

import java.io.Serializable;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

import weblogic.rmi.internal.OIDManager;

/**
 * An EJB object's handle: it holds the object's view, which travels to other JVMs as a stub. A
 * stateful session bean's EJB object holds its view exported until the bean goes.
 */
final class HandleImpl implements Handle, Serializable {

  private final EJBObject eo;

  HandleImpl(BaseEJBObject eo) {
    this.eo = EJBViewHandler.viewOf(eo);
    if (eo.ejbHome.isStatefulSessionBean()) OIDManager.getOIDManager().replaceObject(this.eo, eo);
  }

  public EJBObject getEJBObject() {
    return eo;
  }
}
