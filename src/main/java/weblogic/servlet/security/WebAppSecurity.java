package weblogic.servlet.security;

import com.sun.java.util.collections.List;

import java.security.Principal;

import weblogic.servlet.internal.ServletContextImpl;
import weblogic.servlet.internal.dd.LoginDescriptor;

/**
 * A web application's declared security. Compile-only here: the web application issue makes it.
 */
public class WebAppSecurity {

  public WebAppSecurity(ServletContextImpl ctx) {
    throw new UnsupportedOperationException("Web application security is not available yet");
  }

  public void setLoginConfig(LoginDescriptor login) {
  }

  public void setRoles(List roles) {
  }

  public void setRoleMapping(List mapping) {
  }

  public void setConstraints(List constraints) {
  }

  public boolean isPrincipalInRole(Principal p, String role) {
    return false;
  }
}
