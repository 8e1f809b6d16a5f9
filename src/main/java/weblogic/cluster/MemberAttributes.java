package weblogic.cluster;

import java.io.Serializable;

import weblogic.common.managedobject.BaseManagedObjectDef;

/**
 * What a member tells the others about itself. Only what ClusterMain needs to compile.
 */
public final class MemberAttributes implements Serializable {
  public MemberAttributes(String name, BaseManagedObjectDef serverMBean, String version,
                          String userVersion, String encryptCreds) {}
}
