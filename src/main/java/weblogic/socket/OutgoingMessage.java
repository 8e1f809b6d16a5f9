package weblogic.socket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A message to send on a JVM connection: the 4-byte length, counting itself, then the body.
 */
public interface OutgoingMessage {
  void writeTo(OutputStream out) throws IOException;
}
