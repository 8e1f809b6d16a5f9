package weblogic.rmi;

/**
 * The arguments or the result of a remote call could not be written.
 */
public class MarshalException extends RemoteException {

  public MarshalException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
