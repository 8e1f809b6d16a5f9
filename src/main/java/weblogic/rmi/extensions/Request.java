package weblogic.rmi.extensions;

import java.io.IOException;

/**
 * An outgoing remote call: its arguments are written to the output stream, then it is sent and
 * its response awaited.
 */
public interface Request {
  WRMIOutputStream getOutputStream();
  Response sendReceive() throws IOException;
}
