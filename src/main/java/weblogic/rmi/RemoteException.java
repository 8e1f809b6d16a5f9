package weblogic.rmi;

/**
 * A remote call failed on its way to the object or back.
 */
public class RemoteException extends java.rmi.RemoteException {

  public RemoteException(String msg) {
    super(msg);
  }

  public RemoteException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
