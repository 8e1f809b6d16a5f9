package weblogic.security;

/**
 * A source of random bits for keys.
 */
public interface RandomBitsSource {
  /** Fills the array with random bytes. */
  void randomBytes(byte[] b);
}
