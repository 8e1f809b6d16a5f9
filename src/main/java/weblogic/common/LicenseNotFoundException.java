package weblogic.common;

/**
 * A licensed part for which no licence is found.
 */
public class LicenseNotFoundException extends LicenseException {
  public LicenseNotFoundException(String msg) {
    super(msg);
  }
}
