package weblogic.rmi.extensions;

/**
 * The ids of the objects every server exports under a known id.
 */
public interface InitialReferenceConstants {
  /** The root context of the server's naming tree. */
  int NAMING_SERVICE = 8;
  /** The replication services of a cluster member. */
  int REPLICATION_MANAGER = 9;
}
