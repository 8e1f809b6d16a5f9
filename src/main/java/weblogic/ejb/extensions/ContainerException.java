package weblogic.ejb.extensions;

/**
 * A failure of the container itself, not of a bean.
 */
public class ContainerException extends Exception {
  public ContainerException(String msg) {
    super(msg);
  }
}
