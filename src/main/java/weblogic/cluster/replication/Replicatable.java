package weblogic.cluster.replication;

import java.io.Serializable;

/**
 * An object the replication services keep a primary and a secondary copy of. The secondary copy
 * is a serialized copy of the primary, kept current by the changes the primary sends.
 */
public interface Replicatable extends Serializable {

  /** This copy is the primary from now on: its primary is gone. */
  void becomePrimary();

  /** This copy is the secondary of the object, registered under the id. */
  void becomeSecondary(ROID roid);

  /** The object has left the replication services. */
  void becomeUnregistered();

  /** Applies a change the primary sent. */
  void update(Serializable change);

  /** Called on a copy as it arrives, before it becomes the secondary. */
  void initializeSecondary(ROID roid);
}
