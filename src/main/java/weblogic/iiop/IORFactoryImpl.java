/*
 * Builds IORs and returns them in stringified form. Each IOR gets a new ORB and an object key
 * encoded from the host and object ID. The naming-context variant fixes the type ID and object ID
 * to those of the naming service.
 */
package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.iiop.ORB;

import weblogic.jndi.cosnaming.IIOPInitialContextFactory;
import weblogic.rmi.extensions.InitialReferenceConstants;

public class IORFactoryImpl implements IORFactory {

  private IOR getIOR(String typeId, String host, int port, int objectID ) {
    return
      new IOR(
        new ORB(),
        typeId,
        host,
        port,
        new ObjectKey( host, objectID ).getEncapsulation());
  }

  private IOR getNamingContextIOR(String host, int port) {
    return getIOR(IIOPInitialContextFactory.TYPE_ID, host, port, InitialReferenceConstants.NAMING_SERVICE);
  }

  public String getIORAsString(String typeId, String host, int port, int objectID ) {
    return getIOR(typeId, host, port, objectID).stringify();
  }

  public String getNamingContextIORAsString(String host, int port) {
    return getNamingContextIOR(host, port).stringify();
  }

}
