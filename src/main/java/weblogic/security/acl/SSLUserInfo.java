package weblogic.security.acl;

import java.util.Vector;

/**
 * A user's name and password together with the certificate chain (X509s, leaf first) the user's
 * SSL connection presented; without a name, the chain names the user.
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

  public Vector getSSLCertificates() {
    return certificates;
  }

  public String getName() {
    return info.getName();
  }

  public Object getCredential() {
    return info.getCredential();
  }
}
