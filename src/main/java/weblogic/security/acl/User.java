/*
 * A realm user as a java.security.Identity that carries its realm; the realm is not serialized.
 */
package weblogic.security.acl;

import java.security.Identity;

/**
 * A user of a realm.
 */
public class User extends Identity {

  private final transient BasicRealm realm;

  public User(String name, BasicRealm realm) {
    super(name);
    this.realm = realm;
  }

  public BasicRealm getRealm() {
    return realm;
  }
}
