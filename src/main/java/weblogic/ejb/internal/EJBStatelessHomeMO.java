package weblogic.ejb.internal;

/**
 * The management view of a stateless session bean's home.
 */
public class EJBStatelessHomeMO extends EJBHomeMO {
  EJBStatelessHomeMO(EJBHomeImpl home) {
    super(home);
  }
}
