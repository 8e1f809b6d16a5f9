package weblogic.security;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name, as in "CN=localhost,O=Example".
 */
public class X500Name {

  private final X500Principal name;

  public X500Name(X500Principal name) {
    this.name = name;
  }

  /** The name in the string form of RFC 2253, the form an expected server name is given in. */
  public String getName() {
    return name.getName();
  }

  /** The value of the name's most specific CN, or null when it has none. */
  public String getCommonName() {
    try {
      List rdns = new LdapName(getName()).getRdns();
      for (int i = rdns.size() - 1; i >= 0; i--) {
        Rdn rdn = (Rdn) rdns.get(i);
        if (rdn.getType().equalsIgnoreCase("CN")) return rdn.getValue().toString();
      }
    } catch (InvalidNameException e) {
      // an RFC 2253 name always parses
    }
    return null;
  }

  /** The same name, compared in canonical form. */
  public boolean equals(Object o) {
    return o instanceof X500Name && name.equals(((X500Name) o).name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return getName();
  }
}
