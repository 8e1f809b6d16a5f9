package weblogic.cluster.replication;

/**
 * A replicated object is asked for what only its primary (or only its secondary) may do.
 */
public class BadStatusException extends Exception {
  public BadStatusException(String msg) {
    super(msg);
  }
}
