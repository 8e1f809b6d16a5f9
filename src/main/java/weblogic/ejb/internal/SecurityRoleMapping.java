package weblogic.ejb.internal;

import com.sun.java.util.collections.Collection;

import java.security.acl.Group;
import java.util.HashMap;
import java.util.Iterator;

import weblogic.ejb.deployment.dd.RoleDescriptor;
import weblogic.logging.LogOutputStream;
import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.User;

/**
 * The security roles of a bean jar and the realm users and groups weblogic-ejb-jar.xml assigns
 * them. A role it does not assign stands for the realm user or group of the role's name.
 */
public class SecurityRoleMapping {

  private final BasicRealm realm;
  private final HashMap principals = new HashMap();
  private LogOutputStream log;

  public SecurityRoleMapping(BasicRealm realm, Collection roles) {
    this.realm = realm;
    for (Iterator i = roles.iterator(); i.hasNext(); ) {
      RoleDescriptor r = (RoleDescriptor) i.next();
      if (r.getPrincipals() != null) principals.put(r.getName(), r.getPrincipals());
    }
  }

  public void setLogStream(LogOutputStream log) {
    this.log = log;
  }

  /** Whether the user (null for a guest), a group it is in, or "everyone" is assigned the role. */
  public boolean isPrincipalInRole(User user, String role) {
    String[] names = (String[]) principals.get(role);
    if (names == null) names = new String[] {role};
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("everyone")) return true;
      if (user == null) continue;
      Group g = realm.getGroup(names[i]);
      if (names[i].equals(user.getName()) || (g != null && g.isMember(user))) return true;
    }
    return false;
  }
}
