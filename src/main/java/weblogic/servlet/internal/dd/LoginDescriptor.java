package weblogic.servlet.internal.dd;

/**
 * A web application's login configuration, from web.xml's &lt;login-config&gt;. The pages are
 * paths below the context, starting with '/'.
 */
public class LoginDescriptor {

  /** The auth-method names, in the order of their codes 1 to 4. */
  private static final String[] METHODS = {"BASIC", "DIGEST", "FORM", "CLIENT-CERT"};

  private final int authMethod;
  private final String realmName;
  private final String loginPage;
  private final String errorPage;

  public LoginDescriptor(String authMethod, String realmName, String loginPage, String errorPage) {
    this.authMethod = java.util.Arrays.asList(METHODS).indexOf(authMethod) + 1;
    this.realmName = realmName;
    this.loginPage = loginPage;
    this.errorPage = errorPage;
  }

  /** 1 BASIC, 2 DIGEST, 3 FORM, 4 CLIENT-CERT; 0 for none of them. */
  public int getAuthMethod() {
    return authMethod;
  }

  public String getRealmName() {
    return realmName;
  }

  public String getLoginPage() {
    return loginPage;
  }

  public String getErrorPage() {
    return errorPage;
  }
}
