package weblogic.jms.common;

import javax.jms.JMSException;

/**
 * A client's answer to a message pushed when none of its receives waits for it any more: the
 * message goes back to its queue.
 */
public class TimeoutException extends JMSException {

  public TimeoutException(String msg) {
    super(msg);
  }
}
