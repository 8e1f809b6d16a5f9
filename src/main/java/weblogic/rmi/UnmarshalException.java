package weblogic.rmi;

/**
 * The arguments or the result of a remote call could not be read.
 */
public class UnmarshalException extends RemoteException {

  public UnmarshalException(String msg) {
    super(msg);
  }

  public UnmarshalException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
