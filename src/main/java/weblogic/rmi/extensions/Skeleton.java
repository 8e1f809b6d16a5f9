package weblogic.rmi.extensions;

/**
 * Calls an exported object's method by its index in the object's method table: it reads the
 * arguments from the request and writes the result to the response.
 */
public abstract class Skeleton {

  public abstract OutgoingResponse invoke(ServerObjectReference ref, int methodIndex,
                                          IncomingRequest in, OutgoingResponse out)
    throws Throwable;

  protected abstract int get_weblogic_template_version();

  /** A printable name of the method at the index. */
  public String methodInfo(int methodIndex) {
    return "#" + methodIndex;
  }
}
