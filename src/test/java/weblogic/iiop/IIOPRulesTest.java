/*
 * Checks the IIOP rules below the jobs directly, without a server: CDR alignment and byte order in
 * IIOPOutputStream and IIOPInputStream, the Java-to-IDL naming of operations and their operation
 * ids, IOR strings and object keys, and how replies encode and decode exceptions. Messages are
 * written to an output stream and read back from its bytes, so each test checks both directions
 * through the same classes. hex renders bytes so that a whole buffer can be compared as one
 * string.
 */
package weblogic.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.iiop.ORB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.UNKNOWN;

import weblogic.rjvm.RemoteTestObjects;
import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.OIDManager;
import weblogic.rmi.internal.Utilities;
import weblogic.socket.OutgoingMessage;

/**
 * The rules the IIOP jobs rest on: CDR, operation names, IORs and replies.
 */
public class IIOPRulesTest {

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    // Two lowercase hex digits per byte, so the string is twice the buffer length.
    for (int i = 0; i < b.length; i++) s.append(String.format("%02x", b[i]));
    return s.toString();
  }

  @Test(expected = MARSHAL.class)
  public void cdrAlignsEachPrimitiveOnItsSizeInEitherByteOrder() {
    IIOPOutputStream out = new IIOPOutputStream();
    out.write_octet((byte) 1);
    out.write_short((short) 2);
    out.write_long(3);
    out.write_octet((byte) 4);
    out.write_longlong(5);
    out.write_string("ab");
    // Big-endian with padding: octet 01, one pad byte, short 0002 at offset 2, long 00000003 at 4,
    // octet 04 at 8, seven pad bytes to reach 16, the longlong at 16, then the string as length 3
    // (two chars plus the NUL) followed by 61 62 00.
    assertEquals("01000002000000030400000000000000000000000000000500000003616200", hex(out.getBuffer()));
    IIOPInputStream in = new IIOPInputStream(new byte[] {1, 0, 2, 0, 3, 0, 0, 0, 9}, 9);
    // The first byte 1 selects little-endian, so the short is read from 02 00 after one pad byte
    // and the long from the four bytes at offset 4.
    in.consumeEndian();
    assertEquals(2, in.read_short());
    assertEquals(3, in.read_long());
    // Only one byte is left at offset 8, so this read throws the MARSHAL that the test expects.
    in.read_long();
  }

  /**
   * Each method hits one mapping rule: an overload, a bean getter and setter, a boolean is-getter,
   * an IDL keyword and a leading underscore.
   */
  interface Shapes extends Remote {
    void draw(int n, String s, long[] ls, Object o) throws RemoteException;
    void draw() throws RemoteException;
    int getSize() throws RemoteException;
    void setSize(int s) throws RemoteException;
    boolean isOpen() throws RemoteException;
    void module() throws RemoteException;
    void _hidden() throws RemoteException;
  }

  @Test
  public void operationNamesFollowTheJavaToIdlMapping() throws Exception {
    Method[] ms = Utilities.getMethods(new Class[] {Shapes.class});
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < ms.length; i++) names.append(IDLUtils.getMangledMethodName(ms[i], ms)).append(' ');
    // _hidden gets a J prefix. The overloaded draw names take __ and the IDL types of their
    // parameters, so the no-arg one is draw__, String maps to CORBA_WStringValue and long[] to a
    // boxed sequence. getSize, isOpen and setSize become _get_ and _set_ attributes, and module,
    // an IDL keyword, gets a leading underscore.
    assertEquals("J_hidden draw__ draw__long__CORBA_WStringValue__org_omg_boxedRMI_seq1_long_long__java_lang_Object "
                 + "_get_size _get_open _module _set_size ", names.toString());
    // a reference names the methods of each interface it is called through
    Method mangle = IIOPRemoteRef.class.getDeclaredMethod("getMangledMethodName", Class.class, Method.class);
    mangle.setAccessible(true);
    // A reference with no IOR is enough to call the naming method.
    IIOPRemoteRef ref = new IIOPRemoteRef(null);
    assertEquals("J_hidden", mangle.invoke(ref, Shapes.class, ms[0]));
    // A method of another interface keeps its plain name, since no overload or property rule
    // applies to it.
    assertEquals("next", mangle.invoke(ref, RemoteTestObjects.Counter.class, RemoteTestObjects.Counter.class.getMethod("next")));
    assertEquals("getSize", IDLUtils.getUnmangledMethodName(Shapes.class, "_get_size"));
    assertEquals("draw", IDLUtils.getUnmangledMethodName(Shapes.class, "draw__long"));
    // the operation ids of a request to an exported object
    Stub stub = (Stub) OIDManager.getOIDManager().replaceObject(new RemoteTestObjects.CalcImpl());
    IOR ior = new IOR(new ORB(), "RMI:x:0", "h", 1, new ObjectKey("h", Stub.getRemoteObjectReference(stub).getObjectID()).getEncapsulation());
    String[] ops = {"_is_a", "_non_existent", "_interface", "nosuch", "repeat"};
    // The built-in operations get negative ids, an unknown name -1, and repeat the id of that
    // method on the object.
    int[] ids = {-4, -5, -6, -1, 4};
    for (int i = 0; i < ops.length; i++) {
      IIOPOutputStream out = new IIOPOutputStream();
      new RequestMessage(null, ior, ops[i]).write(out);
      byte[] b = out.getBuffer();
      // Each request is written with no connection and read back from its bytes, so the id is
      // found on the receiving side.
      assertEquals(ops[i], ids[i], new IncomingRequestImpl(null, new RequestMessage(new IIOPInputStream(b, b.length))).getOperationID());
    }
  }

  @Test
  public void iorStringsCarryTypeHostPortAndKey() throws Exception {
    String s = new IORFactoryImpl().getIORAsString("RMI:a.B:0000000000000000", "example.host", 7001, 42);
    IOR ior = ((IIOPRemoteRef) new IIOPRemoteRef(null).referenceFromString(s)).getIOR();
    // Parsing and then stringifying gives back the exact string.
    assertEquals(s, ior.stringify());
    byte[] key = ior.getProfile().getObjectKey();
    assertEquals("RMI:a.B:0000000000000000 example.host 7001 42",
                 ior.getTypeId() + " " + ior.getProfile().getHost() + " " + ior.getProfile().getPort() + " " + new ObjectKey(key).getObjectID());
    // A key made here is recognized as this server's own.
    assertTrue(ObjectKey.isUnmarshaledKeyWLS(key));
    key[key.length - 2]++; // the id of another JVM
    assertFalse(ObjectKey.isUnmarshaledKeyWLS(key));
    // A plain name such as a naming service key is not.
    assertFalse(ObjectKey.isUnmarshaledKeyWLS("NameService".getBytes()));
    // The null IOR parses to a reference with no profile.
    assertNull(((IIOPRemoteRef) new IIOPRemoteRef(null).referenceFromString(IOR.NULL.stringify())).getIOR().getProfile());
    // The omg.org prefix of an IDL id turns into the org.omg package.
    assertEquals("org.omg.CosNaming.NamingContext", Utils.getClassNameFromID("IDL:omg.org/CosNaming/NamingContext:1.0"));
  }

  @Test
  public void repliesCarryTheResultOrTheException() throws Exception {
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // The socket only copies each outgoing message into sent, so a reply can be read back as
    // bytes.
    EndPointImpl ep = new EndPointImpl(ConnectionManager.getConnectionManager(), new weblogic.socket.JVMSocketIIOP() {
      public void sendMsg(OutgoingMessage m) throws IOException {
        m.writeTo(sent);
      }
    });
    // A system exception with minor 3 and COMPLETED_MAYBE, and an application exception.
    Throwable[] thrown = {new BAD_OPERATION("x", 3, CompletionStatus.COMPLETED_MAYBE), new RemoteTestObjects.CalcException("boom")};
    for (int i = 0; i < thrown.length; i++) {
      sent.reset();
      new OutgoingResponseImpl(ep, new ReplyMessage(ep, 9, new LinkedHashMap(), 0)).sendThrowable(thrown[i]);
      IIOPInputStream in = new IIOPInputStream(sent.toByteArray(), sent.size());
      // Skips the 12-byte GIOP header so that the reply header is read next.
      in.skip(12);
      Throwable t = new IncomingResponseImpl(ep, new ReplyMessage(in)).getThrowable();
      assertEquals(thrown[i].getClass(), t.getClass());
      // COMPLETED_MAYBE has value 2, so the system exception must come back as "3 2"; the
      // application exception keeps its message.
      assertEquals(i == 0 ? "3 2" : "boom", i == 0 ? ((BAD_OPERATION) t).minor + " " + ((BAD_OPERATION) t).completed.value() : t.getMessage());
    }
    IIOPOutputStream out = new IIOPOutputStream();
    // Status 1 is a user exception; its body is an exception id and a value that the reader has no
    // class for.
    new ReplyMessage(ep, 9, new LinkedHashMap(), 1).write(out);
    out.write_string("IDL:Foreign:1.0");
    out.write_long(7);
    byte[] b = out.getBuffer();
    // An exception id with no known class decodes as UNKNOWN.
    assertEquals(UNKNOWN.class, new ReplyMessage(new IIOPInputStream(b, b.length)).getThrowable().getClass());
    new ReplyMessage(ep, 9, new LinkedHashMap(), 0).write(out = new IIOPOutputStream());
    // Status 0 carries no exception, so getThrowable gives null.
    assertNull(new IncomingResponseImpl(ep, new ReplyMessage(new IIOPInputStream(out.getBuffer(), 12))).getThrowable());
  }
}
