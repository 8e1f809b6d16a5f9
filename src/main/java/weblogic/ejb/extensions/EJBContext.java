package weblogic.ejb.extensions;

/**
 * The server's side of a bean instance's context.
 */
public interface EJBContext extends javax.ejb.EJBContext {
}
