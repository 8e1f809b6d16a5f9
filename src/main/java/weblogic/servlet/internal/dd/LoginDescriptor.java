package weblogic.servlet.internal.dd;

/**
 * A web application's login configuration. Compile-only here: the web application issue makes
 * it.
 */
public interface LoginDescriptor {
  String getRealmName();
}
