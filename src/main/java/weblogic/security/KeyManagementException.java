package weblogic.security;

/**
 * A key that cannot be used, such as an issuer's public key that does not fit the signature.
 */
public class KeyManagementException extends Exception {
  public KeyManagementException(String msg) {
    super(msg);
  }
}
