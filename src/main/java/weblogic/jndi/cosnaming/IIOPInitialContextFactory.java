package weblogic.jndi.cosnaming;

import org.omg.CosNaming.NamingContextHelper;

/**
 * The naming tree over IIOP: CORBA clients call the root of the server's naming tree (object id
 * 8) as a CosNaming naming context, the type its IORs name.
 */
public class IIOPInitialContextFactory {
  public static final String TYPE_ID = NamingContextHelper.id();
}
