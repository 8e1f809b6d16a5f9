package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;

import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;

/**
 * A JVM connection tunnelled through HTTP. Compile-only here: the RJVM issue finishes it.
 */
public class JVMSocketHTTPClient implements ExecuteRequest {

  public void connect(InetAddress addr, int port) throws IOException {
    throw new UnrecoverableConnectException("HTTP tunnelling is not available yet");
  }

  public void execute(ExecuteThread thd) {
  }
}
