package weblogic.time.common;

/**
 * A trigger that cannot be scheduled.
 */
public class TimeTriggerException extends RuntimeException {
  public TimeTriggerException(String msg) {
    super(msg);
  }
}
