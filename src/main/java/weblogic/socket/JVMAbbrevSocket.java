package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The JVM connection the layers above see, over the socket of its protocol (t3 or tunnelled
 * HTTP): it hands its work to that socket, and the messages that socket receives reach the
 * dispatcher with this connection as their socket.
 */
public class JVMAbbrevSocket implements JVMSocket, MessageDispatcher {

  private final JVMSocket sock;
  private MessageDispatcher dispatcher;

  public JVMAbbrevSocket(JVMSocket sock) {
    this.sock = sock;
  }

  public void connect(InetAddress addr, int port) throws IOException {
    sock.connect(addr, port);
  }

  public void acceptConnect(ResettableSocket s) throws IOException {
    ((JVMSocketT3) sock).acceptConnect(s);
  }

  public void setDispatcher(MessageDispatcher md) {
    dispatcher = md;
    sock.setDispatcher(this);
  }

  public int getLocalPort() {
    return sock instanceof JVMSocketT3 ? ((JVMSocketT3) sock).getLocalPort() : -1;
  }

  public void setProtocolNumber(byte prt) {
    sock.setProtocolNumber(prt);
  }

  public void sendMsg(OutgoingMessage msg) throws IOException {
    sock.sendMsg(msg);
  }

  public void close() {
    sock.close();
  }

  public void dispatch(JVMSocket s, ChunkedInputStream in) {
    dispatcher.dispatch(this, in);
  }

  public void gotExceptionReceiving(JVMSocket s, Throwable t) {
    dispatcher.gotExceptionReceiving(this, t);
  }

  public String toString() {
    return sock.toString();
  }
}
