package weblogic.rmi.extensions;

/**
 * The response to a remote call: the exception the call threw, or its result to read.
 */
public interface Response {
  /** What the call threw; null when it returned. */
  Throwable getThrowable();
  WRMIInputStream getMsg();
}
