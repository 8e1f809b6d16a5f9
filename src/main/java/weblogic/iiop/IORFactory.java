package weblogic.iiop;

/**
 * Creates stringified IORs.
 */
public interface IORFactory {

  /**
   * obj is the object ID placed in the object key.
   */
  String getIORAsString(String typeId, String host, int port, int obj );

  String getNamingContextIORAsString(String host, int port);

}
