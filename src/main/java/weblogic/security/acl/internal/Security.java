package weblogic.security.acl.internal;

import weblogic.security.acl.Realm;
import weblogic.security.acl.UserInfo;

/**
 * Authentication against the server's realm.
 */
public final class Security {

  private Security() {}

  /**
   * The authenticated user for the name and credential; a SecurityException when the realm does
   * not take them.
   */
  public static AuthenticatedUser authenticate(UserInfo ui) {
    String name = ui.getName();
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
