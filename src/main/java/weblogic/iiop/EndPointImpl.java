package weblogic.iiop;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.rmi.ConnectException;
import java.util.HashMap;

import javax.naming.Context;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

import weblogic.jndi.cosnaming.IIOPInitialContextFactory;
import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;
import weblogic.logging.LogOutputStream;
import weblogic.rmi.extensions.OperationConstants;
import weblogic.rmi.extensions.OutgoingResponse;
import weblogic.rmi.internal.OIDManager;
import weblogic.socket.ChunkedInputStream;
import weblogic.socket.JVMSocket;
import weblogic.socket.JVMSocketIIOP;
import weblogic.socket.MessageDispatcher;

/**
 * One IIOP connection, accepted or opened, and the dispatcher of its GIOP 1.0 messages. A
 * Request runs on an execute thread, through the object's skeleton, and is answered with a
 * Reply; the calls every object answers (_is_a, _non_existent, _interface) are answered here, an
 * unknown object with OBJECT_NOT_EXIST, an unknown operation with BAD_OPERATION. A Reply wakes
 * the call waiting for its request id. A LocateRequest is answered whether the object is here.
 * CloseConnection and MessageError close the connection; a message that cannot be read is
 * answered with a MessageError, and the connection is closed.
 */
public final class EndPointImpl implements MessageDispatcher, MessageTypeConstants, OperationConstants {

  private static final LogOutputStream log = new LogOutputStream("IIOP");

  private final ConnectionManager cm;
  private JVMSocket sock;
  private boolean closed;
  private final HashMap replies = new HashMap(); // request id to the reply, null while awaited

  EndPointImpl(ConnectionManager cm, JVMSocket sock) {
    this.cm = cm;
    this.sock = sock;
  }

  public static LogOutputStream getLog() {
    return log;
  }

  public ConnectionManager getConnectionManager() {
    return cm;
  }

  synchronized boolean isClosed() {
    return closed;
  }

  void send(final byte[] message) throws IOException {
    sock.sendMsg(out -> out.write(message));
  }

  /** Sends the request and waits for its reply. */
  IncomingResponseImpl sendReceive(int requestId, byte[] message) throws IOException {
    Integer id = Integer.valueOf(requestId);
    synchronized (this) {
      if (closed) throw new ConnectException("IIOP connection to " + sock + " is closed");
      replies.put(id, null);
    }
    try {
      send(message);
      synchronized (this) {
        while (replies.get(id) == null && !closed) wait();
        ReplyMessage reply = (ReplyMessage) replies.get(id);
        if (reply == null) throw new ConnectException("IIOP connection to " + sock + " lost during a call");
        return new IncomingResponseImpl(this, reply);
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    } finally {
      synchronized (this) {
        replies.remove(id);
      }
    }
  }

  public void dispatch(JVMSocket s, ChunkedInputStream stream) {
    if (sock == null) sock = s;
    try {
      byte[] msg = stream.readAllBytes();
      IIOPInputStream in = new IIOPInputStream(msg, msg.length);
      in.setLittleEndian((msg[6] & 1) != 0);
      in.skip(12);
      switch (msg[7]) {
      case REQUEST:
        final RequestMessage request = new RequestMessage(in);
        Kernel.execute(new ExecuteRequest() {
          public void execute(ExecuteThread thd) throws IOException {
            serve(request);
          }
        });
        break;
      case REPLY:
        ReplyMessage reply = new ReplyMessage(in);
        synchronized (this) {
          Integer id = Integer.valueOf(reply.getRequestID());
          if (replies.containsKey(id)) replies.put(id, reply);
          notifyAll();
        }
        break;
      case LOCATE_REQUEST:
        LocateReplyHeader_1_0 locate = new LocateReplyHeader_1_0();
        locate.request_id = in.read_long();
        try {
          OIDManager.getOIDManager().getServerObjectReference(new ObjectKey(in.read_octet_sequence()).getObjectID());
          locate.locate_status = 1;
        } catch (IOException | RuntimeException e) {
          locate.locate_status = 0;
        }
        AbstractOutputStream out = new AbstractOutputStream(this, LOCATE_REPLY) {};
        locate.write(out.out);
        send(out.getMessage());
        break;
      case CANCEL_REQUEST:
        break;
      case CLOSE_CONNECTION:
      case MESSAGE_ERROR:
        s.close();
        gotExceptionReceiving(s, new IOException("Closed by the peer"));
        break;
      default:
        throw new IOException("Unknown message type " + msg[7]);
      }
    } catch (Exception e) {
      log.info("Malformed GIOP message on " + s + "; closing the connection: " + e);
      try {
        s.sendMsg(JVMSocketIIOP.MESSAGE_ERROR);
      } catch (IOException gone) {
        // closed already
      }
      s.close();
      gotExceptionReceiving(s, e);
    }
  }

  /** Runs the request and sends its reply. */
  void serve(RequestMessage request) throws IOException {
    IncomingRequestImpl req;
    Object impl;
    try {
      req = new IncomingRequestImpl(this, request);
      impl = OIDManager.getOIDManager().getServerObjectReference(req.getObjectID()).getImplementation();
    } catch (IOException | RuntimeException e) {
      new OutgoingResponseImpl(this, new ReplyMessage(this, request.getRequestID(), request.getServiceContextList(), 0))
        .sendThrowable(new OBJECT_NOT_EXIST(e.toString(), 0, CompletionStatus.COMPLETED_NO));
      return;
    }
    int op = req.getOperationID();
    if (op >= 0) {
      OIDManager.getOIDManager().dispatch(req);
      return;
    }
    OutgoingResponseImpl res = (OutgoingResponseImpl) req.getResponseStream();
    if (op == IS_A) {
      res.writeBoolean(isA(impl, req.readString()));
    } else if (op == NON_EXISTENT) {
      res.writeBoolean(false);
    } else if (op == GET_INTERFACE) {
      res.writeObject(null, org.omg.CORBA.Object.class);
    } else {
      res.sendThrowable(new BAD_OPERATION(request.getOperationName(), 0, CompletionStatus.COMPLETED_NO));
      return;
    }
    res.send();
  }

  /** Whether the object is of the type the repository id names. */
  static boolean isA(Object impl, String id) {
    if ("IDL:omg.org/CORBA/Object:1.0".equals(id) || impl instanceof Context && IIOPInitialContextFactory.TYPE_ID.equals(id)) {
      return true;
    }
    String name = Utils.getClassNameFromID(id);
    for (Class c = impl.getClass(); c != null; c = c.getSuperclass()) {
      if (isNamed(c, name)) return true;
    }
    return false;
  }

  private static boolean isNamed(Class c, String name) {
    if (c.getName().equals(name)) return true;
    Class[] is = c.getInterfaces();
    for (int i = 0; i < is.length; i++) {
      if (isNamed(is[i], name)) return true;
    }
    return false;
  }

  /** The connection is gone: the calls waiting on it fail. */
  public void gotExceptionReceiving(JVMSocket s, Throwable t) {
    synchronized (this) {
      if (closed) return;
      closed = true;
      notifyAll();
    }
    cm.remove(this);
  }
}
