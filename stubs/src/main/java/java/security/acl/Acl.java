// Stand-in for java.security.acl.Acl, which the JDK removed in version 14. It goes on
// -Xbootclasspath/a at run time, since the JVM takes java.* classes from the boot class path only.
package java.security.acl;

import java.security.Principal;

public interface Acl {
  String getName();
  boolean checkPermission(Principal principal, Permission permission);
}
