package weblogic.security.acl;

import java.util.Vector;

/**
 * A user's name and password together with the certificate chain the user's SSL connection
 * presented. Compile-only here as to the chain: the SSL issue authenticates by it.
 */
public class SSLUserInfo implements UserInfo {

  private final DefaultUserInfoImpl info;
  private Vector certificates;

  public SSLUserInfo(DefaultUserInfoImpl info) {
    this.info = info;
  }

  public void setSSLCertificates(Vector certificates) {
    this.certificates = certificates;
  }

  public String getName() {
    return info.getName();
  }

  public Object getCredential() {
    return info.getCredential();
  }
}
