package weblogic.socket;

import java.io.IOException;

/**
 * A connection that cannot be made, whatever the retries.
 */
public class UnrecoverableConnectException extends IOException {
  public UnrecoverableConnectException(String msg) {
    super(msg);
  }
}
