package weblogic.common;

import java.io.IOException;

/**
 * A failure of the server's own protocol.
 */
public class T3Exception extends IOException {
  public T3Exception(String msg) {
    super(msg);
  }
}
