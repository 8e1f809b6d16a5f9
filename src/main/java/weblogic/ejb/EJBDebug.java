package weblogic.ejb;

/**
 * Checks of the EJB container.
 */
public final class EJBDebug {

  private EJBDebug() {}

  public static void assert_(boolean b) {
    weblogic.utils.Debug.assert_(b);
  }
}
