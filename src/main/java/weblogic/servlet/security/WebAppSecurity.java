package weblogic.servlet.security;

import com.sun.java.util.collections.List;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import weblogic.servlet.internal.RequestDispatcherImpl;
import weblogic.servlet.internal.ServletContextImpl;
import weblogic.servlet.internal.dd.LoginDescriptor;
import weblogic.servlet.internal.dd.SecurityConstraint;

/**
 * A web application's declared security: its login configuration, its roles, the realm users and
 * groups each role is assigned to, and the constraints on its URLs. A role without an assignment
 * stands for the realm user or group of its own name.
 */
public class WebAppSecurity {

  private final ServletContextImpl ctx;
  private LoginDescriptor login;
  private List roles;
  private final Hashtable principals = new Hashtable(); // role to String[] of principal names
  private List constraints;

  public WebAppSecurity(ServletContextImpl ctx) {
    this.ctx = ctx;
  }

  public void setLoginConfig(LoginDescriptor login) {
    this.login = login;
  }

  public LoginDescriptor getLoginConfig() {
    return login;
  }

  /** The role names the application declares. */
  public void setRoles(List roles) {
    this.roles = roles;
  }

  /** Each element a String[]: the role name, then the names of the principals it is assigned to. */
  public void setRoleMapping(List mapping) {
    for (int i = 0; i < mapping.size(); i++) {
      String[] assignment = (String[]) mapping.get(i);
      String[] names = new String[assignment.length - 1];
      System.arraycopy(assignment, 1, names, 0, names.length);
      principals.put(assignment[0], names);
    }
  }

  public void setConstraints(List constraints) {
    this.constraints = constraints;
  }

  /** Whether the principal, or a realm group it is a member of, is assigned to the role. */
  public boolean isPrincipalInRole(Principal p, String role) {
    if (p == null) return false;
    String[] names = (String[]) principals.get(role);
    if (names == null) names = new String[] {role};
    BasicRealm realm = Security.getRealm();
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(p.getName())) return true;
      Group g = realm.getGroup(names[i]);
      if (g != null && g.isMember(p)) return true;
    }
    return false;
  }

  /** Whether the user holds one of the roles the constraint admits. */
  public boolean hasPermission(User user, SecurityConstraint c) {
    for (int i = 0; c.roles != null && i < c.roles.length; i++) {
      if (isPrincipalInRole(user, c.roles[i])) return true;
    }
    return false;
  }

  /**
   * The constraint on the request's path and method, or null. An exact pattern goes before the
   * longest "/dir/*" prefix, and a prefix before an extension; of equals, the first declared.
   */
  public SecurityConstraint getConstraint(HttpServletRequest req) {
    String path = req.getRequestURI().substring(req.getContextPath().length());
    SecurityConstraint best = null;
    int bestScore = -1;
    for (int i = 0; constraints != null && i < constraints.size(); i++) {
      SecurityConstraint c = (SecurityConstraint) constraints.get(i);
      if (c.httpMethods.length > 0 && !java.util.Arrays.asList(c.httpMethods).contains(req.getMethod())) continue;
      for (int j = 0; j < c.urlPatterns.length; j++) {
        int score = score(c.urlPatterns[j], path);
        if (score > bestScore) {
          best = c;
          bestScore = score;
        }
      }
    }
    return best;
  }

  private static int score(String pattern, String path) {
    if (pattern.equals(path)) return Integer.MAX_VALUE;
    if (pattern.endsWith("/*")) {
      String dir = pattern.substring(0, pattern.length() - 2);
      return path.equals(dir) || path.startsWith(dir + "/") ? dir.length() + 1 : -1;
    }
    return pattern.startsWith("*.") && path.endsWith(pattern.substring(1)) ? 0 : -1;
  }

  /** False when the constraint asks for INTEGRAL or CONFIDENTIAL transport and the request is not secure. */
  public boolean checkTransport(SecurityConstraint c, HttpServletRequest req) {
    String t = c.transportGuarantee;
    return t == null || t.equalsIgnoreCase("NONE") || req.isSecure();
  }

  public void sendLoginPage(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    ctx.getRequestDispatcher(login.getLoginPage()).forward(req, res);
  }

  public void sendErrorPage(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    ctx.getRequestDispatcher(login.getErrorPage()).forward(req, res);
  }

  /** No authentication filter is configured for web applications. */
  public RequestDispatcherImpl getAuthFilterRD() {
    return null;
  }
}
