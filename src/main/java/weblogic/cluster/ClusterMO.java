package weblogic.cluster;

import java.io.Serializable;

/**
 * The management view of the cluster, bound in the naming tree: its name and multicast address
 * and port, and, in a member, its other members.
 */
public final class ClusterMO implements Serializable {

  private final String name;
  private final String address;
  private final transient ClusterManager manager;

  public ClusterMO(ClusterManager manager) {
    this.manager = manager;
    name = manager.getName();
    address = manager.getAddress();
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return "Cluster " + name + " at " + address
      + (manager == null ? "" : ", other members " + manager.getClusterMembers());
  }
}
