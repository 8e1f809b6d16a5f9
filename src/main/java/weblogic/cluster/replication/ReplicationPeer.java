package weblogic.cluster.replication;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.Remote;

import weblogic.rjvm.JVMID;

/**
 * What a member of the cluster calls on the member that holds, or is to hold, a secondary.
 */
public interface ReplicationPeer extends Remote {

  /** Takes the copy as the secondary of the object whose primary is at the JVM. */
  void create(ROID roid, JVMID primary, Replicatable copy) throws IOException;

  void update(ROID roid, Serializable change) throws BadStatusException, NotFoundException, IOException;

  void remove(ROID roid) throws IOException;
}
