package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A JVM connection that hands its work to the t3 socket below. Compile-only here: the RJVM issue
 * finishes it.
 */
public class JVMAbbrevSocket implements JVMSocket {

  private final JVMSocketT3 sock;

  public JVMAbbrevSocket(JVMSocket sock) {
    this.sock = (JVMSocketT3) sock;
  }

  public void connect(InetAddress addr, int port) throws IOException {
    sock.connect(addr, port);
  }

  public void acceptConnect(ResettableSocket s) throws IOException {
    sock.acceptConnect(s);
  }

  public void setDispatcher(MessageDispatcher md) {
    sock.setDispatcher(md);
  }

  public int getLocalPort() {
    return sock.getLocalPort();
  }

  public void setProtocolNumber(byte prt) {
    sock.setProtocolNumber(prt);
  }
}
