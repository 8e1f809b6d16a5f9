package weblogic.security.acl.internal;

/**
 * What a client gives to be authenticated: a name and a credential.
 */
public interface UserInfo {
  String getName();
  Object getCredential();
}
