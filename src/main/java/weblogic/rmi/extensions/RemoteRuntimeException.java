package weblogic.rmi.extensions;

/**
 * A remote call failed on its way to the other JVM, where the caller declares no exception for it.
 */
public class RemoteRuntimeException extends RuntimeException {
  public RemoteRuntimeException(String msg, Throwable nested) {
    super(msg, nested);
  }
}
