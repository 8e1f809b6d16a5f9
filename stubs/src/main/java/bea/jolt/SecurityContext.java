// Stand-in for the Jolt servlet pool's bea.jolt.SecurityContext (the Jolt library is not served):
// the two calls the pool makes to learn who the current user is.
package bea.jolt;

public interface SecurityContext {
  String getUsrName();
  String getRealmName();
}
