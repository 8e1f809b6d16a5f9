package weblogic.utils;

/**
 * An unchecked exception that carries the exception it was thrown for.
 */
public class NestedRuntimeException extends RuntimeException {
  public NestedRuntimeException(Throwable nested) {
    super(nested);
  }

  public NestedRuntimeException(String msg, Throwable nested) {
    super(msg, nested);
  }
}
