package weblogic.common.managedobject;

/**
 * A managed object's property that cannot take the value asked for.
 */
public class PropertyChangeException extends Exception {
  public PropertyChangeException(String msg) {
    super(msg);
  }
}
