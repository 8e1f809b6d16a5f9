package weblogic.security;

/**
 * An X.509 certificate. Compile-only here: the SSL issue makes it.
 */
public class X509 {
}
