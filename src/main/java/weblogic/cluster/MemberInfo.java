package weblogic.cluster;

import java.io.Serializable;

import weblogic.rjvm.JVMID;

/**
 * A member of the cluster: its JVM id, its attributes, and the DNS name of its address ("---"
 * when its address was given as a number).
 */
public final class MemberInfo implements Serializable {

  private final JVMID jvmid;
  private final MemberAttributes attributes;
  private final String dnsName;
  /** When its last heartbeat was heard. */
  transient long heard;

  MemberInfo(JVMID jvmid, MemberAttributes attributes) {
    this.jvmid = jvmid;
    this.attributes = attributes;
    String host = jvmid.address().toString(); // "name/1.2.3.4", or "/1.2.3.4" for a number
    dnsName = host.startsWith("/") ? "---" : host.substring(0, host.indexOf('/'));
  }

  public JVMID jvmid() {
    return jvmid;
  }

  public String dnsName() {
    return dnsName;
  }

  public MemberAttributes attributes() {
    return attributes;
  }

  public String toString() {
    return attributes.serverName() + " " + jvmid.objectToString();
  }
}
