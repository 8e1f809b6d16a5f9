package weblogic.cluster;

import java.io.IOException;

/**
 * The member's view of its cluster. Only what ClusterMain needs to compile: joining is not built
 * yet, so initialize refuses and ClusterMain stays out of a cluster.
 */
public final class ClusterManager {

  private ClusterManager() {}

  public static void initialize(String clusterName, String multicastAddress, String interfaceAddress,
                                int port, byte ttl, MemberAttributes attributes) throws IOException {
    throw new IOException("Clustering is not available in this build");
  }

  public static ClusterManager theOne() {
    throw new IllegalStateException("Not in a cluster");
  }

  public void start() {}

  public void shutdown() {}
}
