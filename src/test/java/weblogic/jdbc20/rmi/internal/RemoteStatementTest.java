/*
 * Drives a remote PreparedStatement through its stub, by method index, over the connection to this
 * same JVM that connectToSelf() sets up. record() makes JDK dynamic proxies that log every call,
 * with its arguments, into the shared calls list and return fixed values by return type.
 * statement() puts a recording PreparedStatement behind a RemoteJDBC that has a recording
 * Connection, then exports it through OIDManager to get the stub. The tests clear calls before
 * each invocation and compare what the recording statement saw, and what came back, with what was
 * sent.
 */
package weblogic.jdbc20.rmi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.jdbc.common.internal.BlockGetter;
import weblogic.rjvm.RmiRulesTest;
import weblogic.rmi.UnmarshalException;
import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.OIDManager;
import weblogic.rmi.internal.ProxyStub;
import weblogic.rmi.internal.Utilities;

/**
 * The remote PreparedStatement: its stub's method table against the generated skeleton's, each
 * call going over a connection to this JVM to a statement that records what it is called with.
 */
public class RemoteStatementTest {

  /**
   * Static so that every recording proxy writes to one list; tests clear it before each call they
   * check.
   */
  static final List<String> calls = new ArrayList<String>();

  static Object record(Class type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
        StringBuilder b = new StringBuilder(m.getName());
        for (int i = 0; args != null && i < args.length; i++) {
          // Streams are read to the end, while a Reader contributes only its first line, so the
          // record holds the data that actually arrived.
          b.append(' ').append(args[i] instanceof InputStream ? new String(((InputStream) args[i]).readAllBytes())
            : args[i] instanceof Reader ? new BufferedReader((Reader) args[i]).readLine() : args[i]);
        }
        calls.add(b.toString());
        Class r = m.getReturnType();
        // Fixed replies (true for boolean, 7 for int, null otherwise) let the caller check that
        // results come back unchanged.
        return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(7) : null;
      }
    });
  }

  @BeforeClass
  public static void connect() throws Exception {
    RmiRulesTest.connectToSelf();
  }

  /** The stub of a remote statement of a connection, both recording. */
  static Stub statement() throws Exception {
    RemoteJDBC connection = new RemoteJDBC(record(Connection.class), null);
    Object statement = connection.remote(record(java.sql.PreparedStatement.class), java.sql.PreparedStatement.class);
    // Exporting the statement through the OID manager gives the stub whose method table and remote
    // reference the tests use.
    return (Stub) OIDManager.getOIDManager().replaceObject(statement);
  }

  /**
   * Gives one sample argument per parameter type; any other type gets null.
   */
  static Object value(Class c) throws Exception {
    if (c == int.class) return 3;
    if (c == boolean.class) return true;
    if (c == byte.class) return (byte) 4;
    if (c == short.class) return (short) 5;
    if (c == long.class) return 6L;
    if (c == float.class) return 1.5f;
    if (c == double.class) return 2.5;
    if (c == String.class) return "s";
    if (c == BlockGetter.class) return new BlockGetter(new ByteArrayInputStream("blocks".getBytes()), 6, 4);
    return null;
  }

  @Test
  public void everyIndexOfTheStubCallsThatMethodThroughTheSkeleton() throws Throwable {
    Stub stub = statement();
    Method[] table = stub.get_weblogic_methods();
    // The stub's table must hold 66 methods, indexes 0 to 65.
    assertEquals(66, table.length);
    for (int n = 0; n < table.length; n++) {
      // Trace: n 0 to 25 map to themselves, n 26 to 64 map to 27 to 65, and n 65 maps to 26, so
      // each index is called exactly once and 26 comes last.
      int i = n < 26 ? n : n == 65 ? 26 : n + 1; // close, which takes back the stub, last
      Class[] p = table[i].getParameterTypes();
      Object[] args = new Object[p.length];
      StringBuilder expected = new StringBuilder(table[i].getName());
      for (int j = 0; j < p.length; j++) {
        args[j] = value(p[j]);
        // a BlockGetter reaches the statement as its stream, without the block size
        if (p[j] == BlockGetter.class) expected.append(" blocks");
        else if (j < 3 || p[1] != BlockGetter.class) expected.append(' ').append(args[j]);
      }
      calls.clear();
      // Invokes by explicit method index, so this checks that the skeleton dispatches index i to
      // the same method as the stub's table.
      Object result = Utilities.invoke(Stub.getRemoteObjectReference(stub), table[i], i, args);
      // the statement's connection is the remote one, not the statement's
      assertEquals("index " + i, table[i].getName().equals("getConnection") ? "[]" : "[" + expected + "]", calls.toString());
      Class r = table[i].getReturnType();
      assertEquals("index " + i, r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(7) : null, result);
    }
    try {
      // Index 26, called last, unexported the statement, so any later call must fail with "not
      // exported".
      Utilities.invoke(Stub.getRemoteObjectReference(stub), table[0], 0, new Object[] {"x"});
      fail();
    } catch (java.rmi.RemoteException e) {
      assertEquals("No object with id " + Stub.getRemoteObjectReference(stub).getObjectID() + " is exported", e.getMessage());
    }
  }

  @Test
  public void anIndexOutOfTheTableIsRefused() throws Throwable {
    Stub s = statement();
    try {
      // 66 is one past the last index of the 66-entry table.
      Utilities.invoke(Stub.getRemoteObjectReference(s), s.get_weblogic_methods()[0], 66, new Object[] {"x"});
      fail();
    } catch (UnmarshalException e) {
      assertEquals("Method identifier [#66] out of range", e.getMessage());
    }
  }

  @Test
  public void theClientStatementSendsStreamsInBlocks() throws Exception {
    // The client-side proxy of the stub is what splits streams into blocks before sending them.
    java.sql.PreparedStatement ps = (java.sql.PreparedStatement) ((ProxyStub) statement()).newProxy();
    calls.clear();
    // The length of 8 limits the stream to its first 8 bytes, so the statement records "01234567"
    // and 8.
    ps.setBinaryStream(2, new ByteArrayInputStream("0123456789".getBytes()), 8);
    // A length of 3 takes "été" from the reader.
    ps.setCharacterStream(3, new StringReader("étés"), 3);
    ps.setString(1, "x");
    assertEquals("[setBinaryStream 2 01234567 8, setCharacterStream 3 été 3, setString 1 x]", calls.toString());
    try {
      ps.isClosed();
      fail();
    } catch (SQLFeatureNotSupportedException e) {
      // outside the table
    }
  }
}
