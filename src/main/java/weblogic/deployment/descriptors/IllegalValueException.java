package weblogic.deployment.descriptors;

/**
 * A deployment descriptor's value that is not allowed where it stands.
 */
public class IllegalValueException extends Exception {
  public IllegalValueException(String msg) {
    super(msg);
  }
}
