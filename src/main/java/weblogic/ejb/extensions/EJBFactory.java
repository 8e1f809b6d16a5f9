package weblogic.ejb.extensions;

/**
 * What makes a bean's instances, contexts and EJB objects: a home.
 */
public interface EJBFactory {
}
