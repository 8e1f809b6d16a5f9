package weblogic.ejb.extensions;

/**
 * Where the container keeps the state of beans whose persistence it manages.
 */
public interface EJBStore {
}
