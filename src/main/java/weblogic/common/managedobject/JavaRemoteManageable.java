package weblogic.common.managedobject;

import java.rmi.RemoteException;

/**
 * An object that hands out its management view, possibly from another server.
 */
public interface JavaRemoteManageable {
  BaseManagedObjectDef getManagedObject() throws RemoteException;
}
