package weblogic.rjvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import weblogic.rmi.RemoteException;
import weblogic.rmi.extensions.OutgoingResponse;
import weblogic.rmi.extensions.Request;
import weblogic.rmi.extensions.Response;
import weblogic.rmi.extensions.WRMIOutputStream;
import weblogic.rmi.internal.OIDManager;
import weblogic.socket.OutgoingMessage;

/**
 * A message of a JVM connection being written: a request and its arguments, or a response and
 * its result. Values are serialized; a remote object goes as its stub. Sent, it is the 4-byte
 * length, counting itself, then the bytes written.
 */
public final class MsgOutputStream extends ObjectOutputStream
  implements WRMIOutputStream, OutgoingMessage, Request, OutgoingResponse {

  private final Bytes bytes;
  private final ConnectionManager cm;
  final int id;

  MsgOutputStream(ConnectionManager cm, byte type, int id) throws IOException {
    this(new Bytes(), cm, type, id);
  }

  private MsgOutputStream(Bytes bytes, ConnectionManager cm, byte type, int id) throws IOException {
    super(bytes);
    this.bytes = bytes;
    this.cm = cm;
    this.id = id;
    enableReplaceObject(true);
    writeByte(type);
    writeInt(id);
  }

  protected Object replaceObject(Object o) throws IOException {
    return OIDManager.getOIDManager().replaceObject(o, cm);
  }

  public void writeString(String s) throws IOException {
    writeObject(s);
  }

  public void writeObject(Object o, Class c) throws IOException {
    writeObject(o);
  }

  public void writeTo(OutputStream out) throws IOException {
    flush();
    bytes.writeFrame(out);
  }

  public WRMIOutputStream getOutputStream() {
    return this;
  }

  public Response sendReceive() throws IOException {
    return cm.call(this);
  }

  public void send() throws IOException {
    cm.send(this);
  }

  /** Sends, in place of this response, one that carries the throwable. */
  public void sendThrowable(Throwable t) throws IOException {
    MsgOutputStream out = new MsgOutputStream(cm, ConnectionManager.RESPONSE, id);
    out.writeBoolean(false);
    try {
      out.writeObject(t);
    } catch (IOException e) {
      out = new MsgOutputStream(cm, ConnectionManager.RESPONSE, id);
      out.writeBoolean(false);
      out.writeObject(new RemoteException("The call threw " + t + ", which could not be sent", e));
    }
    cm.send(out);
  }

  /** The bytes, after four for the length. */
  private static final class Bytes extends ByteArrayOutputStream {
    Bytes() {
      super(512);
      count = 4;
    }

    void writeFrame(OutputStream out) throws IOException {
      buf[0] = (byte) (count >>> 24);
      buf[1] = (byte) (count >>> 16);
      buf[2] = (byte) (count >>> 8);
      buf[3] = (byte) count;
      out.write(buf, 0, count);
    }
  }
}
