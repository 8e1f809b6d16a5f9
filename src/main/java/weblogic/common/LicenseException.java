package weblogic.common;

/**
 * A licensed part that may not run.
 */
public class LicenseException extends RuntimeException {
  public LicenseException(String msg) {
    super(msg);
  }
}
