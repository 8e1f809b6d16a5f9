/*
 * Sets up this JVM's connection manager so that calls to objects of its own id go through
 * Loopback. Loopback serializes each outgoing message and hands its bytes straight back to the
 * manager. remote() exports an implementation and wraps its reference in a ProxyStub proxy, so
 * calls go through real message encoding without a network. The tests cover frame lengths, value
 * encoding by declared type, call results and exceptions, stub resolution, failed calls, and
 * release of exported objects. connectToSelf runs once before all tests; the call tests need the
 * connection it sets up.
 */
package weblogic.rjvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.BasicRemoteRef;
import weblogic.rmi.internal.OIDManager;
import weblogic.rmi.internal.ProxyStub;
import weblogic.rmi.internal.Utilities;
import weblogic.socket.ChunkedInputStream;
import weblogic.socket.JVMSocket;
import weblogic.socket.JVMSocketHTTPClient;
import weblogic.socket.JVMSocketT3;
import weblogic.socket.MessageDispatcher;
import weblogic.socket.OutgoingMessage;

/**
 * The rules of JVM connections and remote calls, in this JVM over a connection whose messages
 * come back to itself.
 */
public class RmiRulesTest {

  /** A connection to this JVM: each message sent is dispatched at once. */
  public static final class Loopback implements JVMSocket {
    /**
     * Set by setDispatcher and used by sendMsg; null until it is set.
     */
    MessageDispatcher dispatcher;

    public void connect(java.net.InetAddress a, int p) {}
    public void setProtocolNumber(byte p) {}
    public void setDispatcher(MessageDispatcher md) { dispatcher = md; }
    public void close() {}

    /**
     * The whole message is written out and its frames are dispatched on the sender's thread before
     * sendMsg returns.
     */
    public void sendMsg(OutgoingMessage msg) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      msg.writeTo(b);
      JVMSocketHTTPClient.dispatchAll(dispatcher, this, b.toByteArray());
    }
  }

  /** After its hello, calls to objects of this JVM's id go over a loopback connection. */
  @BeforeClass
  public static synchronized void connectToSelf() throws Exception {
    ConnectionManager cm = (ConnectionManager) ConnectionManager.create(null);
    Loopback loop = new Loopback();
    loop.setDispatcher(cm);
    // The hello carries this JVM's id and goes through the same loopback path as every later
    // message.
    MsgOutputStream hello = new MsgOutputStream(cm, ConnectionManager.HELLO, 0);
    hello.writeObject(JVMID.localID());
    loop.sendMsg(hello);
  }

  /** A proxy that calls the object, exported here, over the loopback connection. */
  public static Object remote(Object impl, Class iface) throws IOException {
    // replaceObject exports impl and returns its stub. Only that stub's remote reference moves
    // into a new ProxyStub for the single interface iface, so the proxy's calls travel as
    // messages.
    Stub s = (Stub) OIDManager.getOIDManager().replaceObject(impl);
    ProxyStub ps = new ProxyStub(new Class[] {iface});
    Stub.setRemoteObjectReference(ps, Stub.getRemoteObjectReference(s));
    return ps.newProxy();
  }

  @Test
  public void framesCountTheirLengthAndShortOnesAreRefused() throws Exception {
    final List<Object> got = new ArrayList<Object>();
    JVMSocketT3 t3 = new JVMSocketT3() {
      public void hasException(Throwable t) {
        got.add(t.getMessage());
      }
    };
    t3.setDispatcher(new MessageDispatcher() {
      public void dispatch(JVMSocket s, ChunkedInputStream in) {
        got.add(new String(new byte[] {(byte) in.read(), (byte) in.read()}) + in.read());
      }
      public void gotExceptionReceiving(JVMSocket s, Throwable t) {}
    });
    // The first frame's length 6 counts its own 4 length bytes, which leaves 2 payload bytes 'h'
    // and 'i'. A third read at the frame's end returns -1, giving "hi-1". The second frame claims
    // length 2, shorter than its header, so it is reported through hasException instead of being
    // dispatched.
    byte[] frames = {0, 0, 0, 6, 'h', 'i', 0, 0, 0, 2};
    // The frames go straight into the socket's read buffer and the offset is advanced, as if they
    // had arrived from the network.
    System.arraycopy(frames, 0, t3.getBuffer(), 0, frames.length);
    t3.incrementBufferOffset(frames.length);
    t3.dispatch();
    assertEquals(Arrays.asList("hi-1", "Invalid message length: 2"), got);
    try {
      // dispatchAll throws for a bad length rather than reporting it. The null dispatcher and
      // socket are never reached.
      JVMSocketHTTPClient.dispatchAll(null, null, new byte[] {0, 0, 0, 3});
      fail();
    } catch (IOException e) {
      assertEquals("Invalid message length: 3", e.getMessage());
    }
  }

  @Test
  public void valuesTravelByTheirDeclaredTypes() throws Exception {
    ConnectionManager cm = (ConnectionManager) ConnectionManager.create(null);
    // Types pair with values by index. The two String slots cover both text and null, and List is
    // sent as an object.
    Class[] types = {boolean.class, byte.class, short.class, int.class, long.class, float.class,
                     double.class, char.class, String.class, String.class, List.class};
    Object[] values = {true, (byte) -2, (short) 300, -70000, 1L << 40, 1.5f, -0.25, 'c', "text", null,
                       Arrays.asList(1, "a")};
    MsgOutputStream out = new MsgOutputStream(cm, ConnectionManager.RESPONSE, 1);
    // Each value is encoded by its declared type, so readValue must be given the same types in the
    // same order.
    for (int i = 0; i < types.length; i++) Utilities.writeValue(out, types[i], values[i]);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    out.writeTo(b);
    byte[] bytes = b.toByteArray();
    // The first four bytes, read big-endian, hold the length of the whole message including
    // themselves.
    assertEquals(bytes.length, java.nio.ByteBuffer.wrap(bytes).getInt());
    weblogic.socket.Chunk head = weblogic.socket.Chunk.getChunk();
    System.arraycopy(bytes, 0, head.buf, 0, bytes.length);
    head.end = bytes.length;
    // The chunk is given the message's length and 4. The first read then yields the type byte, so
    // reading starts past the length prefix.
    MsgInputStream in = new MsgInputStream(ChunkedInputStream.newChunkedInputStream().init(head, bytes.length, 4), cm);
    // The message type and the int 1 given to the MsgOutputStream constructor come back first,
    // ahead of the values.
    assertEquals(ConnectionManager.RESPONSE, in.readByte());
    assertEquals(1, in.readInt());
    for (int i = 0; i < types.length; i++) assertEquals(values[i], Utilities.readValue(in, types[i]));
  }

  @Test
  public void callsReturnResultsAndThrowWhatTheObjectThrew() throws Exception {
    RemoteTestObjects.Calc calc = (RemoteTestObjects.Calc) remote(new RemoteTestObjects.CalcImpl(),
                                                                  RemoteTestObjects.Calc.class);
    assertEquals(5, calc.add(2, 3));
    try {
      calc.fail("boom");
      fail();
    } catch (RemoteTestObjects.CalcException e) {
      assertEquals("boom", e.getMessage());
    }
    // Unsendable cannot be serialized, so the caller gets a RemoteException whose message names
    // it, not the exception itself.
    try {
      calc.fail("unsendable");
      fail();
    } catch (java.rmi.RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Unsendable, which could not be sent"));
    }
  }

  @Test
  public void remoteObjectsTravelAsStubsAndComeHomeAsThemselves() throws Exception {
    RemoteTestObjects.CalcImpl impl = new RemoteTestObjects.CalcImpl();
    RemoteTestObjects.Calc calc = (RemoteTestObjects.Calc) remote(impl, RemoteTestObjects.Calc.class);
    // the counter is exported and sent as its stub, which this JVM resolves to the counter itself
    RemoteTestObjects.Counter counter = calc.counter();
    // The anonymous class is the one from CalcImpl.counter, so the caller holds the counter itself
    // and not a proxy.
    assertTrue(counter.getClass().getEnclosingClass() == RemoteTestObjects.CalcImpl.class);
    // 1 + 2 - 1 = 2, which holds only if both calls run on the same counter starting from 0.
    assertEquals(2, counter.next() + counter.next() - 1);
    assertSame(impl, OIDManager.getOIDManager().resolveObject(OIDManager.getOIDManager().replaceObject(impl)));
    // Proxies for the same implementation are equal; proxies for another implementation are not.
    assertEquals(calc, remote(impl, RemoteTestObjects.Calc.class));
    assertNotEquals(calc, remote(new RemoteTestObjects.CalcImpl(), RemoteTestObjects.Calc.class));
  }

  @Test
  public void callsToUnknownObjectsOrUnreachableJvmsFail() throws Exception {
    // The reference names this JVM but object id 5, under which nothing is exported here. The
    // proxy also implements Context so the lookup below can be tried.
    ProxyStub ps = new ProxyStub(new Class[] {Context.class, RemoteTestObjects.Counter.class});
    Stub.setRemoteObjectReference(ps, new BasicRemoteRef(JVMID.localID(), 5));
    Object proxy = ps.newProxy();
    try {
      ((RemoteTestObjects.Counter) proxy).next();
      fail();
    } catch (java.rmi.RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No object with id 5"));
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // A serialized copy of the local id whose number field is set to 1 by reflection gives an id
    // with no connection to it.
    new java.io.ObjectOutputStream(b).writeObject(JVMID.localID());
    JVMID other = (JVMID) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b.toByteArray())).readObject();
    java.lang.reflect.Field number = JVMID.class.getDeclaredField("number");
    number.setAccessible(true);
    number.setLong(other, 1);
    Stub.setRemoteObjectReference(ps, new BasicRemoteRef(other, 5));
    try {
      ((RemoteTestObjects.Counter) proxy).next();
      fail();
    } catch (ConnectException e) {
      // no connection to that JVM
    }
    // Context.lookup declares only NamingException, so the ConnectException arrives as the root
    // cause of a CommunicationException. Counter.next declares RemoteException, so the
    // ConnectException above surfaces directly.
    try {
      ((Context) proxy).lookup("x");
      fail();
    } catch (CommunicationException e) {
      assertTrue(e.getRootCause() instanceof ConnectException);
    }
  }

  @Test
  public void objectsAConnectionHeldAreReleasedWhenItGoes() throws Exception {
    final List<String> told = new ArrayList<String>();
    // Records when the object manager calls unreferenced.
    class Held extends RemoteTestObjects.CalcImpl implements java.rmi.server.Unreferenced {
      public void unreferenced() {
        told.add("unreferenced");
      }
    }
    Held held = new Held();
    Object a = new Object(), b = new Object();
    OIDManager oids = OIDManager.getOIDManager();
    // The same object is exported on behalf of two holders, a and b, and keeps one object id.
    int oid = Stub.getRemoteObjectReference((Stub) oids.replaceObject(held, a)).getObjectID();
    oids.replaceObject(held, b);
    // After a is released, b still holds the object, so it still resolves.
    oids.release(a);
    assertSame(held, oids.getServerObjectReference(oid).getImplementation());
    // Releasing the last holder calls unreferenced exactly once, and the id no longer resolves.
    oids.release(b);
    assertEquals(Arrays.asList("unreferenced"), told);
    try {
      oids.getServerObjectReference(oid);
      fail();
    } catch (java.rmi.RemoteException e) {
      // gone with the last connection that held it
    }
  }
}
