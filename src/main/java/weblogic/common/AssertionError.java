package weblogic.common;

/**
 * A state the code holds impossible.
 */
public class AssertionError extends Error {
  public AssertionError(String msg) {
    super(msg);
  }
}
