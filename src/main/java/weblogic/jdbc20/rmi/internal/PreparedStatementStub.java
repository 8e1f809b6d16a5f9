/*
 * Gives a client a java.sql.PreparedStatement whose calls reach a remote PreparedStatement by
 * position in TABLE, so TABLE's order must match the skeleton's cases. Before a call leaves the
 * JVM, invoke rewrites its stream parameters: an InputStream with a length becomes a BlockGetter
 * plus the block size, and a Reader becomes a serializable BlockReader. Calls whose signature is
 * not in the table are refused locally, and Object methods go straight to ProxyStub.
 */
package weblogic.jdbc20.rmi.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.CharBuffer;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import weblogic.jdbc.common.internal.BlockGetter;
import weblogic.rmi.internal.ProxyStub;
import weblogic.rmi.internal.Utilities;

/**
 * The client's view of a remote PreparedStatement: a java.sql.PreparedStatement whose calls go to
 * the method of the same index in the table of the generated skeleton WLSkel546d4f2ws6k72305kc2x3c4n441561.
 * A stream parameter is sent as a BlockGetter (a Reader's inside a BlockReader); a method outside
 * the table is not supported.
 */
public final class PreparedStatementStub extends ProxyStub {

  /**
   * Block size used for every stream sent; it travels as the fourth argument of the BlockGetter
   * overloads.
   */
  private static final int BLOCK_SIZE = 4096;
  private static final Class I = int.class, S = String.class, IS = InputStream.class, BG = BlockGetter.class,
                             CAL = Calendar.class, O = Object.class;

  /** The skeleton's table: entry i is the method its case i calls, by name and parameter types. */
  private static final Object[][] TABLE = {
    {"execute", S}, {"execute"}, {"getMoreResults"}, {"executeBatch"}, {"getWarnings"},
    {"executeUpdate", S}, {"executeUpdate"}, {"getFetchDirection"}, {"getFetchSize"},
    {"getMaxFieldSize"}, {"getMaxRows"}, {"getQueryTimeout"}, {"getResultSetConcurrency"},
    {"getResultSetType"}, {"getUpdateCount"}, {"getConnection"}, {"executeQuery", S},
    {"executeQuery"}, {"getResultSet"}, {"getMetaData"}, {"addBatch", S}, {"addBatch"},
    {"cancel"}, {"clearBatch"}, {"clearParameters"}, {"clearWarnings"}, {"close"},
    {"setArray", I, Array.class}, {"setAsciiStream", I, IS, I}, {"setAsciiStream", I, BG, I, I},
    {"setBigDecimal", I, BigDecimal.class}, {"setBinaryStream", I, IS, I},
    {"setBinaryStream", I, BG, I, I}, {"setBlob", I, Blob.class}, {"setBoolean", I, boolean.class},
    {"setByte", I, byte.class}, {"setBytes", I, byte[].class}, {"setCharacterStream", I, Reader.class, I},
    {"setClob", I, Clob.class}, {"setCursorName", S}, {"setDate", I, Date.class},
    {"setDate", I, Date.class, CAL}, {"setDouble", I, double.class}, {"setEscapeProcessing", boolean.class},
    {"setFetchDirection", I}, {"setFetchSize", I}, {"setFloat", I, float.class}, {"setInt", I, I},
    {"setLong", I, long.class}, {"setMaxFieldSize", I}, {"setMaxRows", I}, {"setNull", I, I},
    {"setNull", I, I, S}, {"setObject", I, O}, {"setObject", I, O, I}, {"setObject", I, O, I, I},
    {"setQueryTimeout", I}, {"setRef", I, Ref.class}, {"setShort", I, short.class}, {"setString", I, S},
    {"setTime", I, Time.class}, {"setTime", I, Time.class, CAL}, {"setTimestamp", I, Timestamp.class},
    {"setTimestamp", I, Timestamp.class, CAL}, {"setUnicodeStream", I, IS, I},
    {"setUnicodeStream", I, BG, I, I},
  };

  /**
   * Built once from TABLE and shared by all stubs, under the lock on TABLE.
   */
  private static Method[] methods;

  public PreparedStatementStub() {
    super(new Class[] {java.sql.PreparedStatement.class});
  }

  /** The table's methods, as PreparedStatement declares them. */
  public Method[] get_weblogic_methods() {
    synchronized (TABLE) {
      if (methods == null) {
        Method[] ms = new Method[TABLE.length];
        try {
          for (int i = 0; i < TABLE.length; i++) {
            // The first element of an entry is the name and the rest are its parameter types; for
            // example, {"setInt", I, I} resolves to setInt(int, int).
            Class[] params = new Class[TABLE[i].length - 1];
            System.arraycopy(TABLE[i], 1, params, 0, params.length);
            // Looked up on the remote PreparedStatement class, so every entry must name a public
            // method there; a missing one raises NoSuchMethodError on the first call.
            ms[i] = PreparedStatement.class.getMethod((String) TABLE[i][0], params);
          }
        } catch (NoSuchMethodException e) {
          throw new NoSuchMethodError(e.getMessage());
        }
        methods = ms;
      }
      return methods;
    }
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    if (m.getDeclaringClass() != Object.class) {
      Class[] p = m.getParameterTypes();
      // Example: setBinaryStream(2, in, 100) becomes setBinaryStream(2, BlockGetter(in, 100,
      // 4096), 100, 4096), which is the BG overload in the table. setAsciiStream and
      // setUnicodeStream are rewritten the same way, while setCharacterStream is skipped because
      // its second parameter is a Reader.
      if (p.length == 3 && p[1] == IS && m.getName().endsWith("Stream")) {
        int len = ((Integer) args[2]).intValue();
        args = new Object[] {args[0], new BlockGetter((InputStream) args[1], len, BLOCK_SIZE), args[2], Integer.valueOf(BLOCK_SIZE)};
        m = PreparedStatement.class.getMethod(m.getName(), new Class[] {I, BG, I, I});
      }
      // Methods not listed, such as setNString or setURL, fail here before any remote call is
      // made.
      if (!inTable(m)) throw new SQLFeatureNotSupportedException(m.getName() + " is not supported on a remote statement");
      // The Reader is replaced only after the table check; a null Reader is sent unchanged.
      if (p.length == 3 && p[1] == Reader.class && args[1] != null) args[1] = new BlockReader((Reader) args[1], ((Integer) args[2]).intValue());
    }
    return super.invoke(proxy, m, args);
  }

  private boolean inTable(Method m) {
    String sig = Utilities.signature(m);
    Method[] ms = get_weblogic_methods();
    for (int i = 0; i < ms.length; i++) {
      if (Utilities.signature(ms[i]).equals(sig)) return true;
    }
    return false;
  }

  /** Up to length characters of a Reader, sent in UTF-8 blocks and read back as a Reader. */
  private static final class BlockReader implements Serializable {
    private final BlockGetter blocks;

    BlockReader(Reader r, int length) throws IOException {
      // Reads at most length characters; the loop stops when the buffer is full or read returns 0
      // or -1. A reader holding 6 characters with length 10 therefore yields 6.
      CharBuffer b = CharBuffer.allocate(length);
      while (b.hasRemaining() && r.read(b) > 0);
      // The characters are encoded to UTF-8 up front, so the byte count can exceed the character
      // count; Integer.MAX_VALUE is passed as the length instead of that byte count.
      blocks = new BlockGetter(new ByteArrayInputStream(b.flip().toString().getBytes("UTF-8")), Integer.MAX_VALUE, BLOCK_SIZE);
    }

    /**
     * On deserialization the receiver gets an InputStreamReader that decodes the same UTF-8 bytes,
     * and that reader is what the server's setCharacterStream receives.
     */
    private Object readResolve() throws IOException {
      return new InputStreamReader(blocks.getStream(), "UTF-8");
    }
  }
}
