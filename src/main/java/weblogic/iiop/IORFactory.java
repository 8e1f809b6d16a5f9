package weblogic.iiop;

/**
 * Creates stringified IORs.
 */
public interface IORFactory {

  /**
   * objectID is placed in the object key.
   */
  String getIORAsString(String typeId, String host, int port, int objectID );

  String getNamingContextIORAsString(String host, int port);

}
