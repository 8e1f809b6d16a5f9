package weblogic.security.acl;

import java.security.acl.Acl;
import java.security.acl.Permission;

import weblogic.common.internal.ThreadStorage;
import weblogic.security.acl.internal.AuthenticatedUser;

/**
 * The current user and the permission checks against the server's realm.
 */
public final class Security {

  private Security() {}

  /** The user authenticated on this thread, or null when nobody is. */
  public static User getCurrentUser() {
    AuthenticatedUser au = ThreadStorage.current().getUser();
    return au == null ? null : getRealm().getUser(au.getName());
  }

  public static BasicRealm getRealm() {
    return Realm.getRealm("weblogic");
  }

  /**
   * Whether the access control list of that name grants the permission to the user. With a
   * separator the name is hierarchical: when "a.b.c" has no list, "a.b" and then "a" are asked.
   * Where no list applies the permission is granted. The principal names the asking part.
   */
  public static boolean hasPermission(String principal, User user, String aclName,
                                      Permission perm, char sep) {
    Realm realm = Realm.getRealm("weblogic");
    for (String name = aclName; name != null; ) {
      Acl acl = realm.getAcl(name);
      if (acl != null) return acl.checkPermission(user, perm);
      int i = sep == 0 ? -1 : name.lastIndexOf(sep);
      name = i < 0 ? null : name.substring(0, i);
    }
    return true;
  }

  public static boolean hasPermission(String principal, User user, String aclName,
                                      String perm, char sep) {
    return hasPermission(principal, user, aclName, new PermissionImpl(perm), sep);
  }
}
