package weblogic.rmi.extensions;

import java.io.IOException;

/**
 * The response to an incoming call: the result is written to it as to a WRMIOutputStream, then
 * it is sent; or the exception the call threw is sent in its place.
 */
public interface OutgoingResponse {
  void send() throws IOException;
  void sendThrowable(Throwable t) throws IOException;
}
