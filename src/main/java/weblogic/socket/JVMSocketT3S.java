package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import weblogic.security.SSL.SSLParams;
import weblogic.security.SSL.SSLSocket;

/**
 * A t3 connection over SSL. Its prefix is "t3s "; a client's socket is an SSLSocket with the
 * SSL parameters of the connecting thread (its naming environment's, or the server's own).
 */
public class JVMSocketT3S extends JVMSocketT3 {

  public JVMSocketT3S() {
    protocolNumber = JVMSocketManager.PRT_T3S;
  }

  public static boolean claimSocket(ResettableSocket s) throws IOException {
    return claimSocket(JVMSocketManager.PROTOCOLS[JVMSocketManager.PRT_T3S], s);
  }

  protected Socket newSocket(InetAddress address, int port) throws IOException {
    return new SSLSocket(address, port, new SSLParams());
  }
}
