/*
 * settings defines the realm "weblogic" through system properties: three users, a group staff with
 * ann and bob, and access lists on servlet names. login authenticates through the internal
 * Security. The tests check that the Jolt security context sees the user set on the thread, that
 * wrong credentials raise SecurityException, and how permission checks use users, groups,
 * everyone, a parent's list or no list.
 */
package weblogic.security.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import bea.jolt.pool.servlet.weblogic.SecurityContextImpl;
import weblogic.common.internal.ThreadStorage;
import weblogic.security.acl.internal.AuthenticatedUser;

/**
 * The realm "weblogic" made from the settings (given here as system properties, which win over
 * weblogic.properties).
 */
public class SecurityTest {

  @BeforeClass
  public static void settings() {
    // System properties are global to the JVM, so these settings stay for any later test in it.
    System.setProperty("weblogic.password.joe", "joepw");
    System.setProperty("weblogic.password.ann", "annpw");
    System.setProperty("weblogic.password.bob", "bobpw");
    System.setProperty("weblogic.security.group.staff", "ann, bob");
    System.setProperty("weblogic.allow.execute.weblogic.servlet", "joe");
    System.setProperty("weblogic.allow.execute.weblogic.servlet.Admin", "staff");
    System.setProperty("weblogic.allow.read.weblogic.servlet.Admin", "everyone");
  }

  static AuthenticatedUser login(String name, String password) {
    return weblogic.security.acl.internal.Security.authenticate(new DefaultUserInfoImpl(name, password));
  }

  @Test
  public void joltSeesTheUserAuthenticatedOnTheThread() {
    // The user goes on the thread's storage, and the finally block clears it so later code on this
    // thread has no user.
    ThreadStorage.current().setUser(login("joe", "joepw"));
    try {
      SecurityContextImpl jolt = new SecurityContextImpl();
      assertEquals("joe", jolt.getUsrName());
      assertEquals("weblogic", jolt.getRealmName());
    } finally {
      ThreadStorage.current().setUser(null);
    }
    assertNull(Security.getCurrentUser());
  }

  @Test
  public void authenticationRefusesWrongCredentials() {
    // A wrong password, an unknown user and a null name must each raise SecurityException.
    for (String[] c : new String[][] {{"joe", "wrong"}, {"nobody", "joepw"}, {null, "x"}}) {
      try {
        login(c[0], c[1]);
        fail(c[0] + " was authenticated");
      } catch (SecurityException e) {
        // refused
      }
    }
  }

  @Test
  public void aclsGrantToUsersGroupsAndEveryone() {
    BasicRealm realm = Security.getRealm();
    User joe = realm.getUser("joe"), ann = realm.getUser("ann");
    // the servlet's own list: granted to the group, not to others
    assertTrue(Security.hasPermission("t", ann, "weblogic.servlet.Admin", "execute", '.'));
    assertFalse(Security.hasPermission("t", joe, "weblogic.servlet.Admin", "execute", '.'));
    assertTrue(Security.hasPermission("t", joe, "weblogic.servlet.Admin", "read", '.'));
    assertFalse(Security.hasPermission("t", ann, "weblogic.servlet.Admin", "write", '.'));
    // no list of its own: the parent's list applies, unless the name is not hierarchical
    assertTrue(Security.hasPermission("t", joe, "weblogic.servlet.Other", new PermissionImpl("execute"), '.'));
    assertFalse(Security.hasPermission("t", ann, "weblogic.servlet.Other", "execute", '.'));
    assertTrue(Security.hasPermission("t", ann, "weblogic.servlet.Other", "execute", (char) 0));
    // no list at all
    assertTrue(Security.hasPermission("t", ann, "weblogic.jdbc.pool", "reserve", '.'));
    // The comma-separated group setting, spaces included, makes ann a member.
    assertTrue(realm.getGroup("staff").isMember(ann));
    assertNull(realm.getUser("nobody"));
  }
}
