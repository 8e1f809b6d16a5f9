package weblogic.common.internal;

/**
 * The subsystem log as the older packages name it; it is the same log.
 */
public class LogOutputStream extends weblogic.logging.LogOutputStream {
  public LogOutputStream(String subsystem) {
    super(subsystem);
  }
}
