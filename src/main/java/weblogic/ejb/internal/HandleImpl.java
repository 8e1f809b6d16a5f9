package weblogic.ejb.internal;

import java.io.Serializable;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * An EJB object's handle: it holds the object's view, which travels to other JVMs as a stub.
 */
final class HandleImpl implements Handle, Serializable {

  private final EJBObject eo;

  HandleImpl(BaseEJBObject eo) {
    this.eo = EJBViewHandler.viewOf(eo);
  }

  public EJBObject getEJBObject() {
    return eo;
  }
}
