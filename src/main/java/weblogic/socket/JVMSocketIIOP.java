package weblogic.socket;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An IIOP connection: GIOP 1.0 messages, each a 12-byte header ("GIOP", the version 1.0, flags
 * whose bit 0 is little-endian, the type, the body's size in that byte order) and its body,
 * handed whole to the dispatcher. There is no login: an accepted connection begins with its first
 * message. A header of another kind, or one cut short (the connection ends, or the first header is
 * not whole within the socket's timeout), is answered with a MessageError and the connection is
 * closed.
 */
public class JVMSocketIIOP extends JVMSocketT3 {

  private static final int HEADER = 12;

  /** The GIOP 1.0 MessageError. */
  public static final OutgoingMessage MESSAGE_ERROR =
    out -> out.write(new byte[] {'G', 'I', 'O', 'P', 1, 0, 0, 6, 0, 0, 0, 0});

  public JVMSocketIIOP() {
    initOffSet = 0;
    protocolNumber = JVMSocketManager.PRT_IIOP;
  }

  /** A connection accepted after its first bytes were read: they begin its first message. */
  public JVMSocketIIOP(byte[] prefix) {
    this();
    System.arraycopy(prefix, 0, getBuffer(), 0, prefix.length);
    incrementBufferOffset(prefix.length);
  }

  /** Claims a connection whose first four bytes are "GIOP". */
  public static boolean claimSocket(ResettableSocket s) throws IOException {
    byte[] p = s.getPrefix(4);
    return p[0] == 'G' && p[1] == 'I' && p[2] == 'O' && p[3] == 'P';
  }

  public void connect(InetAddress addr, int port) throws IOException {
    sock = newSocketWithRetry(addr, port);
    open();
  }

  /** Reads the rest of the first message's header. */
  public void acceptConnect(ResettableSocket s) throws IOException {
    sock = s.getSocket();
    open();
    byte[] h;
    try {
      h = s.getPrefix(HEADER);
    } catch (IOException e) {
      messageError();
      close();
      throw e;
    }
    int have = getBufferOffset();
    System.arraycopy(h, have, getBuffer(), have, HEADER - have);
    incrementBufferOffset(HEADER - have);
    if (bodySize(h) < 0) {
      messageError();
      close();
      throw new IOException("Not a GIOP 1.0 message from " + sock);
    }
  }

  private void open() throws IOException {
    sock.setTcpNoDelay(true);
    sos = sock.getOutputStream();
    sis = sock.getInputStream();
    closed = false;
  }

  /** The body's size the header gives; negative for a header that is not GIOP 1.0's. */
  private static int bodySize(byte[] h) {
    if (h[0] != 'G' || h[1] != 'I' || h[2] != 'O' || h[3] != 'P' || h[4] != 1 || h[5] != 0) return -1;
    boolean little = (h[6] & 1) != 0;
    int size = 0;
    for (int i = 0; i < 4; i++) size |= (h[little ? 8 + i : 11 - i] & 0xff) << 8 * i;
    return size;
  }

  public boolean isMessageComplete() {
    if (msgLength == -1 && availBytes >= HEADER) {
      byte[] h = new byte[HEADER];
      Chunk c = head;
      for (int i = 0, p = 0; i < HEADER; p++) {
        while (p == c.end) {
          c = c.next;
          p = 0;
        }
        h[i++] = c.buf[p];
      }
      int size = bodySize(h);
      if (size < 0) {
        messageError();
        hasException(new IOException("Not a GIOP 1.0 message from " + sock));
        return false;
      }
      msgLength = HEADER + size;
    }
    return msgLength != -1 && availBytes >= msgLength;
  }

  /** A message cut short by the end of the connection is answered with a MessageError. */
  public void endOfStream() {
    if (availBytes > 0) messageError();
    super.endOfStream();
  }

  private void messageError() {
    try {
      sendMsg(MESSAGE_ERROR);
    } catch (IOException e) {
      // the connection is gone
    }
  }

  public String toString() {
    return String.valueOf(sock);
  }
}
