package weblogic.cluster.replication;

/**
 * No replicated object of the id is registered here.
 */
public class NotFoundException extends Exception {
  public NotFoundException(String msg) {
    super(msg);
  }
}
