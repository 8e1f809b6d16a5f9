package weblogic.security.acl.internal;

import java.util.Vector;

import weblogic.security.X509;
import weblogic.security.acl.Realm;
import weblogic.security.acl.SSLUserInfo;
import weblogic.security.acl.UserInfo;

/**
 * Authentication against the server's realm.
 */
public final class Security {

  private Security() {}

  /**
   * The authenticated user for the name and credential; a SecurityException when the realm does
   * not take them. Without a name, a client certificate chain (which the SSL handshake has
   * checked against the client root CAs) stands for the realm user its leaf's CN names.
   */
  public static AuthenticatedUser authenticate(UserInfo ui) {
    String name = ui.getName();
    Vector chain = ui instanceof SSLUserInfo ? ((SSLUserInfo) ui).getSSLCertificates() : null;
    if (name == null && chain != null && !chain.isEmpty()) {
      String cn = ((X509) chain.firstElement()).getSubject().getCommonName();
      if (cn != null && Realm.getRealm("weblogic").getUser(cn) != null) return new AuthenticatedUser(cn);
    }
    if (name == null || Realm.getRealm("weblogic").authenticate(name, ui.getCredential()) == null) {
      throw new SecurityException("Invalid credentials for user " + name);
    }
    return new AuthenticatedUser(name);
  }

  /** The user again while the realm still has it; null once it is gone. */
  public static AuthenticatedUser verify(AuthenticatedUser au) {
    return Realm.getRealm("weblogic").getUser(au.getName()) == null ? null : au;
  }
}
