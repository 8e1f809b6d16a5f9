package weblogic.security;

/**
 * A certificate that cannot be checked, such as one without an issuer to check it against.
 */
public class AuthenticationException extends Exception {
  public AuthenticationException(String msg) {
    super(msg);
  }
}
