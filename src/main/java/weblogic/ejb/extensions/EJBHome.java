package weblogic.ejb.extensions;

/**
 * The server's side of a bean's home.
 */
public interface EJBHome extends javax.ejb.EJBHome {
}
