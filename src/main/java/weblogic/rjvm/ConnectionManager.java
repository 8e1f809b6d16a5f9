package weblogic.rjvm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.Hashtable;

import weblogic.common.internal.LogOutputStream;
import weblogic.common.internal.ThreadStorage;
import weblogic.jndi.Environment;
import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;
import weblogic.rmi.internal.OIDManager;
import weblogic.socket.ChunkedInputStream;
import weblogic.socket.JVMSocket;
import weblogic.socket.JVMSocketManager;
import weblogic.socket.MessageDispatcher;
import weblogic.t3.services.ConfigurationException;

/**
 * The dispatcher of one connection to another JVM, t3 or tunnelled through HTTP, on the
 * accepting and the connecting side alike: either side calls the objects the other exports.
 * Each message is a byte type and an int id, then
 * <pre>
 *   HELLO     the sender's JVMID; the connecting side sends it first, the other answers with its own
 *   REQUEST   int object id, int method index, the caller's user name and credential (null for a
 *             guest), the caller's transaction (null for none), the arguments
 *   RESPONSE  boolean returned, then the result or the Throwable thrown
 * </pre>
 * A request runs on an execute thread; a response wakes the caller waiting for its id. When the
 * connection goes, the objects only it held the stubs of are released.
 * Connections are found by their peer's JVMID, outgoing ones also by protocol and address.
 */
public final class ConnectionManager implements MessageDispatcher {

  static final byte HELLO = 0, REQUEST = 1, RESPONSE = 2;
  private static final int HELLO_WAIT_MILLIS = 60000;

  private static final LogOutputStream log = new LogOutputStream("RJVM");
  private static final Hashtable byPeer = new Hashtable();
  private static final Hashtable byAddress = new Hashtable();
  private static final Object connecting = new Object();

  static {
    // a client JVM takes its default protocol from the system property
    if (!Kernel.isServer()) {
      try {
        JVMSocketManager.declareProperties(Kernel.getConfig());
      } catch (ConfigurationException e) {
        throw new IllegalStateException(e.toString());
      }
    }
  }

  private JVMSocket sock;
  private JVMID peer;
  private boolean helloSent;
  private String address;
  private boolean closed;
  private int lastId;
  private final HashMap responses = new HashMap(); // id to the response, null while awaited

  private ConnectionManager() {}

  /** The dispatcher of a new connection. */
  public static MessageDispatcher create(Object peer) {
    return new ConnectionManager();
  }

  /**
   * The connection to the JVM listening at host and port, opened when there is none: the
   * protocol's login, then the exchange of hellos. A null protocol is the default protocol.
   */
  public static ConnectionManager connect(String protocol, String host, int port) throws IOException {
    byte prt = protocol == null ? JVMSocketManager.qosToActual(JVMSocketManager.QOS_ANY)
                                : JVMSocketManager.protocolNumber(protocol);
    String key = JVMSocketManager.protocolString(prt) + "://" + host + ":" + port;
    synchronized (connecting) {
      ConnectionManager cm = (ConnectionManager) byAddress.get(key);
      if (cm != null) return cm;
      cm = new ConnectionManager();
      cm.address = key;
      cm.sock = JVMSocketManager.create(prt, InetAddress.getByName(host), port);
      cm.sock.setDispatcher(cm);
      cm.hello();
      synchronized (cm) {
        long end = System.currentTimeMillis() + HELLO_WAIT_MILLIS;
        try {
          for (long left; cm.peer == null && !cm.closed && (left = end - System.currentTimeMillis()) > 0; ) {
            cm.wait(left);
          }
        } catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
      }
      if (cm.peer == null) {
        cm.sock.close();
        throw new ConnectException("No answer from " + key);
      }
      byAddress.put(key, cm);
      return cm;
    }
  }

  /** The open connection to the JVM. */
  public static ConnectionManager forPeer(JVMID id) throws IOException {
    ConnectionManager cm = (ConnectionManager) byPeer.get(id);
    if (cm == null) throw new ConnectException("No connection to the JVM " + id.objectToString());
    return cm;
  }

  public JVMID getPeer() {
    return peer;
  }

  /** A call of the method at the index of the object's table, as the thread's user. */
  public MsgOutputStream newRequest(int oid, int methodIndex) throws IOException {
    int id;
    synchronized (this) {
      if (closed) throw new ConnectException("Connection to " + this + " is closed");
      id = ++lastId;
    }
    MsgOutputStream out = new MsgOutputStream(this, REQUEST, id);
    out.writeInt(oid);
    out.writeInt(methodIndex);
    Environment env = ThreadStorage.current().getEnvironment();
    out.writeObject(env == null ? null : env.getSecurityPrincipal());
    out.writeObject(env == null ? null : env.getSecurityCredentials());
    out.writeObject(ThreadStorage.current().getTransactionContext());
    return out;
  }

  /** Sends the request and waits for its response. */
  MsgInputStream call(MsgOutputStream req) throws IOException {
    Integer id = Integer.valueOf(req.id);
    synchronized (this) {
      if (closed) throw new ConnectException("Connection to " + this + " is closed");
      responses.put(id, null);
    }
    try {
      sock.sendMsg(req);
      synchronized (this) {
        while (responses.get(id) == null && !closed) wait();
        MsgInputStream res = (MsgInputStream) responses.get(id);
        if (res == null) throw new ConnectException("Connection to " + this + " lost during a call");
        return res;
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    } finally {
      synchronized (this) {
        responses.remove(id);
      }
    }
  }

  void send(MsgOutputStream msg) throws IOException {
    sock.sendMsg(msg);
  }

  /** Sends this JVM's hello, unless it was sent. */
  private void hello() throws IOException {
    synchronized (this) {
      if (helloSent) return;
      helloSent = true;
    }
    MsgOutputStream out = new MsgOutputStream(this, HELLO, 0);
    out.writeObject(JVMID.localID());
    send(out);
  }

  public void dispatch(JVMSocket s, ChunkedInputStream in) {
    if (sock == null) sock = s;
    try {
      final MsgInputStream msg = new MsgInputStream(in, this);
      byte type = msg.readByte();
      msg.id = msg.readInt();
      if (type == HELLO) {
        JVMID id = (JVMID) msg.readObject();
        byPeer.put(id, this); // before connect returns, so that calls find the connection
        synchronized (this) {
          peer = id;
          notifyAll();
        }
        hello();
      } else if (type == RESPONSE) {
        msg.readResponseHead();
        synchronized (this) {
          Integer id = Integer.valueOf(msg.id);
          if (responses.containsKey(id)) responses.put(id, msg);
          notifyAll();
        }
      } else if (type == REQUEST) {
        msg.readRequestHead();
        Kernel.execute(new ExecuteRequest() {
          public void execute(ExecuteThread thd) {
            OIDManager.getOIDManager().dispatch(msg);
          }
        });
      } else {
        throw new IOException("Unknown message type " + type);
      }
    } catch (Exception e) {
      log.error("Malformed message on " + s + "; closing the connection", e);
      s.close();
      gotExceptionReceiving(s, e);
    }
  }

  /** The connection is gone: the calls waiting on it fail. */
  public void gotExceptionReceiving(JVMSocket s, Throwable t) {
    synchronized (this) {
      if (closed) return;
      closed = true;
      notifyAll();
    }
    if (peer != null) byPeer.remove(peer, this);
    if (address != null) byAddress.remove(address, this);
    OIDManager.getOIDManager().release(this);
  }

  public String toString() {
    return peer == null ? String.valueOf(sock) : peer.objectToString();
  }
}
