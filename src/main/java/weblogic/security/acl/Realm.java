package weblogic.security.acl;

import java.security.acl.Acl;
import java.util.Hashtable;

import weblogic.kernel.Kernel;
import weblogic.security.acl.internal.PropertyRealm;

/**
 * A realm that also holds access control lists. The server's realm is named "weblogic"; it is
 * made from the settings on first use.
 */
public abstract class Realm implements BasicRealm {

  private static final Hashtable realms = new Hashtable();

  public static Realm getRealm(String name) {
    synchronized (realms) {
      Realm r = (Realm) realms.get(name);
      if (r == null && name.equals("weblogic")) {
        r = new PropertyRealm(name, Kernel.getConfig());
        realms.put(name, r);
      }
      return r;
    }
  }

  /** The access control list of that name, or null when the realm has none. */
  public abstract Acl getAcl(String name);

  /**
   * The user, when the credential is the user's password; null otherwise.
   */
  public abstract User authenticate(String name, Object credential);
}
