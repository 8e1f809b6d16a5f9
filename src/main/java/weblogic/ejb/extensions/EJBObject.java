package weblogic.ejb.extensions;

import java.rmi.RemoteException;

/**
 * The server's side of a bean's EJB object: the context of the bean instance it calls is given
 * to it, or taken away with null.
 */
public interface EJBObject extends javax.ejb.EJBObject {
  void setEJBContext(javax.ejb.EJBContext ctx) throws RemoteException;
}
