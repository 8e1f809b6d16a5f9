package weblogic.security;

/**
 * An RSA key.
 */
public interface RSAKey {
  /** The length of the modulus in bytes: 96 for a 768-bit key. */
  int modulusLength();
}
