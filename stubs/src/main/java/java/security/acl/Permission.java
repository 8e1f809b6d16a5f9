// Stand-in for java.security.acl.Permission, which the JDK removed in version 14. It goes on
// -Xbootclasspath/a at run time, since the JVM takes java.* classes from the boot class path only.
package java.security.acl;

public interface Permission {
  boolean equals(Object another);
  String toString();
}
