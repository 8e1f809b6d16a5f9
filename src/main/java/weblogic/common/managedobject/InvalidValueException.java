package weblogic.common.managedobject;

import java.text.MessageFormat;

/**
 * A value a managed object's property refuses: the key names the reason, the message is a
 * MessageFormat pattern filled with the arguments.
 */
public class InvalidValueException extends PropertyChangeException {

  private final String key;

  public InvalidValueException(String key, String message, Object[] args) {
    super(MessageFormat.format(message, args));
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
