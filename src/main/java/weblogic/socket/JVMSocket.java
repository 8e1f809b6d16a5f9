package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A connection between two JVMs: it sends the messages given to it and hands those it receives to
 * its dispatcher.
 */
public interface JVMSocket {
  void connect(InetAddress addr, int port)
    throws UnrecoverableConnectException, IOException, UnknownHostException;
  void setProtocolNumber(byte prt);
  void setDispatcher(MessageDispatcher md);
  void sendMsg(OutgoingMessage msg) throws IOException;
  void close();
}
