package weblogic.common;

/**
 * A pooled resource could not be made or refreshed.
 */
public class ResourceException extends Exception {
  public ResourceException(String msg) {
    super(msg);
  }
}
