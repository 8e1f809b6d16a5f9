/*
 * A serializable record of a user name the realm has accepted; only code in this package can
 * construct one.
 */
package weblogic.security.acl.internal;

import java.io.Serializable;

/**
 * A user the realm has authenticated.
 */
public final class AuthenticatedUser implements Serializable {

  private final String name;

  AuthenticatedUser(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
