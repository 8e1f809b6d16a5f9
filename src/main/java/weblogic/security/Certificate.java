package weblogic.security;

/**
 * A certificate: a key bound to the name of its holder.
 */
public abstract class Certificate {
  /** The name the certificate is issued to. */
  public abstract X500Name getHolder();
}
