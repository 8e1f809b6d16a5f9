package weblogic.deployment;

/**
 * An environment entry or reference that cannot be bound.
 */
public class EnvironmentException extends Exception {
  public EnvironmentException(String msg) {
    super(msg);
  }
}
