package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A connection between two JVMs.
 */
public interface JVMSocket {
  void connect(InetAddress addr, int port)
    throws UnrecoverableConnectException, IOException, UnknownHostException;
  void setProtocolNumber(byte prt);
}
