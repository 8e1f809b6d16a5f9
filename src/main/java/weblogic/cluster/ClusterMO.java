package weblogic.cluster;

import weblogic.common.managedobject.BaseManagedObjectDef;

/**
 * The management view of the cluster. Only what ClusterMain needs to compile.
 */
public final class ClusterMO implements BaseManagedObjectDef {
  public ClusterMO(ClusterManager manager) {}
}
