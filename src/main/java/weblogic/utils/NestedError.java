package weblogic.utils;

/**
 * An error that carries the exception it was thrown for.
 */
public class NestedError extends Error {
  public NestedError(String msg, Throwable nested) {
    super(msg, nested);
  }
}
