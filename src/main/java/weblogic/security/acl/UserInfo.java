package weblogic.security.acl;

/**
 * What a client gives to be authenticated: a name and a credential.
 */
public interface UserInfo {
  String getName();
  Object getCredential();
}
