package weblogic.event.common;

/**
 * An event that could not be handed on.
 */
public class EventGenerationException extends Exception {
  public EventGenerationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
