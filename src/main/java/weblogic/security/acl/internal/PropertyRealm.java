/*
 * Builds a realm from configuration settings in a single pass of the constructor, which sorts keys
 * by prefix into three tables: passwords by user, groups by name and access control lists by name.
 * After that, lookups only read the tables. A user exists only if it has a password setting, and
 * authentication compares the stored password using equals. An access control list grants a
 * permission when one of the listed names is the principal itself, "everyone" or a group that
 * contains it.
 */
package weblogic.security.acl.internal;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import weblogic.security.acl.Realm;
import weblogic.security.acl.User;
import weblogic.t3.services.Config;

/**
 * The realm the settings make:
 * <pre>
 * weblogic.password.USER=PASSWORD                 a user and the password
 * weblogic.security.group.GROUP=USER,USER,...     a group and its members
 * weblogic.allow.PERMISSION.ACLNAME=NAME,NAME,... grants a permission of an access control list
 *                                                 to users, groups or "everyone"
 * </pre>
 */
public final class PropertyRealm extends Realm {

  private static final String PASSWORD = "weblogic.password.";
  private static final String GROUP = "weblogic.security.group.";
  private static final String ALLOW = "weblogic.allow.";
  static final String EVERYONE = "everyone";

  private final String name;
  private final Hashtable passwords = new Hashtable();
  private final Hashtable groups = new Hashtable();
  private final Hashtable acls = new Hashtable();

  public PropertyRealm(String name, Config config) {
    this.name = name;
    // Each setting is examined once; a key with none of the three prefixes is ignored.
    for (Enumeration e = config.names(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      String value = config.getValue(key);
      if (key.startsWith(PASSWORD)) {
        // The user name is everything after the prefix: weblogic.password.system=secret stores
        // user system with the password secret.
        passwords.put(key.substring(PASSWORD.length()), value);
      } else if (key.startsWith(GROUP)) {
        String g = key.substring(GROUP.length());
        groups.put(g, new NamedGroup(g, names(value)));
      } else if (key.startsWith(ALLOW)) {
        String rest = key.substring(ALLOW.length());
        // The permission is the text before the first dot and the list name is the rest, which may
        // contain dots: weblogic.allow.execute.a.b gives the permission execute on the list a.b.
        int dot = rest.indexOf('.');
        // A key with no dot, or with a leading dot (an empty permission), is skipped; a trailing
        // dot still yields a list with an empty name.
        if (dot <= 0) continue;
        String aclName = rest.substring(dot + 1);
        NamedAcl acl = (NamedAcl) acls.get(aclName);
        // The permissions of one list share a single NamedAcl, which is made when its first key is
        // seen.
        if (acl == null) acls.put(aclName, acl = new NamedAcl(aclName));
        acl.grants.put(rest.substring(0, dot), names(value));
      }
    }
  }

  private static Vector names(String list) {
    Vector v = new Vector();
    // Splits on commas, spaces and tabs, so "a, b" and "a,b" both give [a, b]; an empty value
    // gives an empty list.
    for (StringTokenizer st = new StringTokenizer(list, ", \t"); st.hasMoreTokens(); ) {
      v.addElement(st.nextToken());
    }
    return v;
  }

  public String getName() {
    return name;
  }

  /** A user is one that has a password setting. */
  public User getUser(String userName) {
    // Makes a new User on each call, tied to this realm.
    return passwords.containsKey(userName) ? new User(userName, this) : null;
  }

  public Group getGroup(String groupName) {
    return (Group) groups.get(groupName);
  }

  public Acl getAcl(String aclName) {
    return (Acl) acls.get(aclName);
  }

  public User authenticate(String userName, Object credential) {
    Object password = passwords.get(userName);
    // String.equals matches only a String with the same text, so any other credential type fails,
    // as do a null credential and a user with no password.
    return password != null && password.equals(credential) ? getUser(userName) : null;
  }

  /** Whether the name stands for the principal: its own name, "everyone" or one of its groups. */
  private boolean names(String entry, Principal p) {
    // A null principal is still granted by "everyone"; otherwise the entry must equal the
    // principal's name or name a group that lists it.
    if (entry.equals(EVERYONE) || (p != null && entry.equals(p.getName()))) return true;
    Group g = getGroup(entry);
    return g != null && g.isMember(p);
  }

  private final class NamedGroup implements Group {
    private final String groupName;
    private final Vector members;

    NamedGroup(String groupName, Vector members) {
      this.groupName = groupName;
      this.members = members;
    }

    public String getName() {
      return groupName;
    }

    public boolean isMember(Principal p) {
      // Membership is by name only, so a group listed as a member does not bring in that group's
      // own members.
      return p != null && members.contains(p.getName());
    }
  }

  private final class NamedAcl implements Acl {
    private final String aclName;
    /** permission name to the names it is granted to */
    final Hashtable grants = new Hashtable();

    NamedAcl(String aclName) {
      this.aclName = aclName;
    }

    public String getName() {
      return aclName;
    }

    public boolean checkPermission(Principal p, Permission perm) {
      // Lookup is by toString, so any Permission with the same text matches; a permission this
      // list never grants is refused.
      Vector granted = (Vector) grants.get(perm.toString());
      if (granted == null) return false;
      for (int i = 0; i < granted.size(); i++) {
        // The first listed name that stands for the principal grants the permission.
        if (names((String) granted.elementAt(i), p)) return true;
      }
      return false;
    }
  }
}
