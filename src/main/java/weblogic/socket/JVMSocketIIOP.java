package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An IIOP connection. Compile-only here beyond its claim on the GIOP prefix: the RMI over IIOP
 * issue gives it its transport.
 */
public class JVMSocketIIOP implements JVMSocket {

  public JVMSocketIIOP() {
  }

  public JVMSocketIIOP(byte[] prefix) {
  }

  /** Claims a connection whose first four bytes are "GIOP". */
  public static boolean claimSocket(ResettableSocket s) throws IOException {
    byte[] p = s.getPrefix(4);
    return p[0] == 'G' && p[1] == 'I' && p[2] == 'O' && p[3] == 'P';
  }

  public void connect(InetAddress addr, int port) throws IOException {
    throw new UnrecoverableConnectException("IIOP is not available yet");
  }

  public void acceptConnect(ResettableSocket s) throws IOException {
    throw new IOException("IIOP is not available yet");
  }

  public void setDispatcher(MessageDispatcher md) {
  }

  public void setProtocolNumber(byte prt) {
  }

  public void sendMsg(OutgoingMessage msg) throws IOException {
    throw new IOException("IIOP is not available yet");
  }

  public void close() {
  }
}
