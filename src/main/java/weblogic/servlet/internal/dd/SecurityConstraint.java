package weblogic.servlet.internal.dd;

/**
 * One web-resource-collection of a web.xml &lt;security-constraint&gt;, with the constraint's
 * roles and transport guarantee.
 */
public class SecurityConstraint {

  /** exact paths, "/dir/*" prefixes and "*.ext" extensions */
  public final String[] urlPatterns;
  /** the HTTP methods it guards; empty for all */
  public final String[] httpMethods;
  /** the roles that may pass; null without an &lt;auth-constraint&gt; */
  public final String[] roles;
  /** NONE, INTEGRAL or CONFIDENTIAL; null for NONE */
  public final String transportGuarantee;

  public SecurityConstraint(String[] urlPatterns, String[] httpMethods, String[] roles,
                            String transportGuarantee) {
    this.urlPatterns = urlPatterns;
    this.httpMethods = httpMethods;
    this.roles = roles;
    this.transportGuarantee = transportGuarantee;
  }

  public boolean hasRoleConstraint() {
    return roles != null;
  }
}
