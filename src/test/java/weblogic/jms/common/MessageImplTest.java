/*
 * Checks how MessageImpl and its body subclasses type their data: property conversions, missing
 * properties, body round trips and read-only states. refused runs a call and expects one exception
 * type; received(null) is what switches a message into its received, read-only state.
 */
package weblogic.jms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

/**
 * The typing of properties and bodies: the conversions JMS allows and those it refuses, and
 * what a received message lets be written.
 */
public class MessageImplTest {

  interface Call {
    Object run() throws Exception;
  }

  /**
   * fail throws an AssertionError, which is an Error and not an Exception, so the catch below
   * never swallows it. Any other exception type is rethrown, so the test errors out instead of
   * passing.
   */
  static void refused(Class<?> thrown, Call call) throws Exception {
    try {
      call.run();
      fail("no " + thrown.getName());
    } catch (Exception e) {
      if (!thrown.isInstance(e)) throw e;
    }
  }

  @Test
  public void propertiesConvertAsJmsAllows() throws Exception {
    MessageImpl m = new MessageImpl();
    m.setByteProperty("b", (byte) 7);
    m.setStringProperty("s", "12");
    m.setFloatProperty("f", 1.5f);
    // A byte property widens to long (7L) and converts to the string "7". The string "12" parses
    // as the int 12.
    assertEquals(7L, m.getLongProperty("b"));
    assertEquals("7", m.getStringProperty("b"));
    assertEquals(12, m.getIntProperty("s"));
    // A missing property reads as null for String and false for boolean, but as
    // NumberFormatException for int, like parsing a null string.
    assertNull(m.getStringProperty("none"));
    assertEquals(false, m.getBooleanProperty("none"));
    refused(NumberFormatException.class, () -> m.getIntProperty("none"));
    // Narrowing a float to byte is not an allowed conversion.
    refused(MessageFormatException.class, () -> m.getByteProperty("f"));
    // StringBuffer is not one of the object types a property may hold.
    refused(MessageFormatException.class, () -> { m.setObjectProperty("o", new StringBuffer()); return null; });
    // After receipt, properties are read-only until clearProperties makes them writable again.
    m.received(null);
    refused(MessageNotWriteableException.class, () -> { m.setIntProperty("i", 1); return null; });
    m.clearProperties();
    m.setIntProperty("i", 1);
    assertEquals(1, m.getObjectProperty("i"));
  }

  @Test
  public void bodiesKeepTheirTypes() throws Exception {
    MapMessageImpl map = new MapMessageImpl();
    map.setChar("c", 'x');
    // Offset 1 and length 2 store only {2, 3}, so the copy holds 2 bytes. The char property reads
    // back as the string "x".
    map.setBytes("bytes", new byte[] {1, 2, 3}, 1, 2);
    MapMessageImpl mapCopy = (MapMessageImpl) map.copy();
    assertEquals("x", mapCopy.getString("c"));
    assertEquals(2, mapCopy.getBytes("bytes").length);

    StreamMessageImpl stream = new StreamMessageImpl();
    stream.writeBytes(new byte[] {1, 2, 3});
    stream.writeString("x");
    // reset ends writing and rewinds to the first field for reading.
    stream.reset();
    // The refused readLong does not consume the byte field, because the readBytes calls that
    // follow still get its 3 bytes.
    refused(MessageFormatException.class, () -> stream.readLong());
    byte[] two = new byte[2];
    // The 3-byte field is read in a 2-byte buffer: 2 bytes, then the 1 remaining, then -1 to mark
    // the field's end. After that, readObject moves on to the string.
    assertEquals(2, stream.readBytes(two));
    assertEquals(1, stream.readBytes(two));
    assertEquals(-1, stream.readBytes(two));
    assertEquals("x", stream.readObject());

    BytesMessageImpl bytes = new BytesMessageImpl();
    // writeInt takes 4 bytes. writeUTF("é") takes a 2-byte length prefix plus 2 encoded bytes, so
    // the body length below is 4 + 2 + 2 = 8.
    bytes.writeInt(258);
    bytes.writeUTF("é");
    BytesMessageImpl received = (BytesMessageImpl) bytes.copy();
    // Only the copy is marked received, which makes its body readable and not writable.
    received.received(null);
    assertEquals(8, received.getBodyLength());
    assertEquals(258, received.readInt());
    assertEquals("é", received.readUTF());
    // Both fields have been read, so the next read runs past the end of the body.
    refused(MessageEOFException.class, () -> received.readByte());
    refused(MessageNotWriteableException.class, () -> { received.writeInt(1); return null; });
  }
}
