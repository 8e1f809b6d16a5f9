package weblogic.cluster.replication;

import java.io.Serializable;

import weblogic.rjvm.JVMID;

/**
 * Keeps a secondary copy of each registered object on another member of the cluster.
 */
public interface ReplicationServices {

  /** Registers the object as a primary and gives it a secondary, where a member takes one. */
  ROID register(Replicatable obj);

  /** The server holding the object's secondary; null when it has none. */
  JVMID getSecondaryJVMID(ROID roid) throws BadStatusException, NotFoundException;

  /** The object leaves the services, here and on its secondary. */
  void unregister(ROID roid) throws BadStatusException, NotFoundException;

  /**
   * Sends the change to the object's secondary; a RemoteRuntimeException when no secondary can
   * be reached.
   */
  void updateSecondary(ROID roid, Serializable change) throws BadStatusException, NotFoundException;

  /**
   * The object, where this server is its primary, or becomes it because the primary is gone; a
   * BadStatusException where this server holds the secondary of a live primary.
   */
  Object lookup(ROID roid) throws BadStatusException, NotFoundException;
}
