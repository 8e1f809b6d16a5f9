package weblogic.security.acl;

import java.security.acl.Group;

/**
 * A realm: the users and groups the server knows.
 */
public interface BasicRealm {
  String getName();
  /** The user of that name, or null when the realm has none. */
  User getUser(String name);
  /** The group of that name, or null when the realm has none. */
  Group getGroup(String name);
}
