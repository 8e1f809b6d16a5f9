package weblogic.socket;

import java.io.InputStream;

/**
 * A JVM connection tunnelled through HTTPS. Compile-only here: the SSL issue finishes it.
 */
public class JVMSocketHTTPSClient extends JVMSocketHTTPClient {

  public void setRootCAfingerprints(byte[][] fingerprints) {
  }

  public void setExpectedName(String name) {
  }

  public void setSSLCertificate(InputStream[] certificate) {
  }
}
