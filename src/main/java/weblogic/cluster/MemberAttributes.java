package weblogic.cluster;

import java.io.Serializable;

import weblogic.common.managedobject.BaseManagedObjectDef;

/**
 * What a member of a cluster tells the others about itself in its heartbeats: its server's name,
 * release and user version, and the credentials that a member's heartbeats must match.
 */
public final class MemberAttributes implements Serializable {

  private final String serverName;
  private final transient BaseManagedObjectDef serverMBean;
  private final String release;
  private final String userVersion;
  private final String credentials;

  public MemberAttributes(String serverName, BaseManagedObjectDef serverMBean, String release,
                          String userVersion, String encryptCreds) {
    this.serverName = serverName;
    this.serverMBean = serverMBean;
    this.release = release;
    this.userVersion = userVersion;
    this.credentials = encryptCreds;
  }

  public String serverName() {
    return serverName;
  }

  boolean sameCredentials(MemberAttributes other) {
    return credentials == null ? other.credentials == null : credentials.equals(other.credentials);
  }

  public String toString() {
    return serverName + " (release " + release + (userVersion == null ? "" : ", " + userVersion) + ")";
  }
}
