/*
 * Names a permission by a plain string; NamedAcl looks up grants by a permission's toString.
 */
package weblogic.security.acl;

import java.security.acl.Permission;

/**
 * A permission known by its name, such as "execute".
 */
public final class PermissionImpl implements Permission {

  private final String name;

  public PermissionImpl(String name) {
    this.name = name;
  }

  public boolean equals(Object another) {
    // Any Permission whose toString gives the same name is equal, even one of another class.
    return another instanceof Permission && name.equals(another.toString());
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return name;
  }
}
