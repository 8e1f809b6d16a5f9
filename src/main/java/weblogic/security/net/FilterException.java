package weblogic.security.net;

import java.io.IOException;

/**
 * A connection a connection filter refuses.
 */
public class FilterException extends IOException {
  public FilterException(String msg) {
    super(msg);
  }
}
