package weblogic.socket;

import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;

/**
 * Makes an execute thread one of NTSocketMuxer's readers; it never returns.
 */
final class SocketReaderRequest implements ExecuteRequest {
  public void execute(ExecuteThread thd) {
    ((NTSocketMuxer) SocketMuxer.getMuxer()).processSockets();
  }
}
