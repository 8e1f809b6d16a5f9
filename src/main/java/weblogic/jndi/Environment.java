package weblogic.jndi;

/**
 * A client's naming environment. Compile-only here: the naming issue makes it.
 */
public class Environment {

  public byte[][] getSSLRootCAFingerprints() {
    return null;
  }

  public String getSSLServerName() {
    return null;
  }

  public Object getSSLClientCertificate() {
    return null;
  }
}
