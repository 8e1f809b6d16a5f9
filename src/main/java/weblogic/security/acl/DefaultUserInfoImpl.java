/*
 * Holds the name and credential a client gives, unchanged; SSLUserInfo wraps one and passes both
 * values through.
 */
package weblogic.security.acl;

/**
 * A user name and password.
 */
public class DefaultUserInfoImpl implements UserInfo {

  private final String name;
  private final Object credential;

  public DefaultUserInfoImpl(String name, Object credential) {
    this.name = name;
    this.credential = credential;
  }

  public String getName() { return name; }

  public Object getCredential() { return credential; }
}
