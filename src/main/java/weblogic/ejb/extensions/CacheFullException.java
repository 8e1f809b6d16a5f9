package weblogic.ejb.extensions;

/**
 * A cache that has no room: every bean it holds is in use.
 */
public class CacheFullException extends Exception {
  public CacheFullException(String msg) {
    super(msg);
  }
}
