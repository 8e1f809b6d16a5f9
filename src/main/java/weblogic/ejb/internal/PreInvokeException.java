package weblogic.ejb.internal;

/**
 * What went wrong while a call of a bean was prepared.
 */
public class PreInvokeException extends Exception {

  private final Throwable nested;

  public PreInvokeException(Throwable nested) {
    super(nested.toString(), nested);
    this.nested = nested;
  }

  public Throwable getNested() {
    return nested;
  }
}
