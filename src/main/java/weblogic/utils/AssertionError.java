package weblogic.utils;

/**
 * A state the code holds impossible.
 */
public class AssertionError extends Error {
  public AssertionError(String msg) {
    super(msg);
  }

  public AssertionError(Throwable t) {
    super(t);
  }
}
