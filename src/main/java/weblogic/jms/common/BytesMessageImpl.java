/*
 * Keeps the body as a byte array that reads come from, plus a transient growing buffer that writes
 * go to. The first write seeds the buffer with the current body, and reset() or serialization
 * moves the buffer back into the body. Every typed read and write goes through one helper each,
 * which does the mode check and turns stream exceptions into JMS ones.
 */
package weblogic.jms.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * A message whose body is bytes, written and read as the values of java.io's data streams.
 * reset() ends the writing and reads from the start.
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage {

  /**
   * One typed read from the data stream, boxed so that a single helper serves every type.
   */
  private interface Read {
    Object read(DataInputStream in) throws IOException;
  }

  private interface Write {
    void write(DataOutputStream out) throws IOException;
  }

  /**
   * The body as last fixed by reset(), serialization or clearBody. It is an empty array, not null,
   * for a fresh message.
   */
  private byte[] body = new byte[0];
  private transient ByteArrayOutputStream written;
  /**
   * Cursor over body. It is made on the first read and dropped by reset() and clearBody(), so
   * reading starts again at byte 0.
   */
  private transient DataInputStream in;

  private Object read(Read r) throws JMSException {
    checkReadable();
    if (in == null) in = new DataInputStream(new ByteArrayInputStream(body));
    try {
      return r.read(in);
    } catch (EOFException e) {
      // Running out of bytes partway through a value becomes MessageEOFException; for example,
      // readInt with 2 bytes left fails this way.
      throw new MessageEOFException("The end of the body");
    } catch (IOException e) {
      throw jmsException("Cannot read the body", e);
    }
  }

  private void write(Write w) throws JMSException {
    checkWritable();
    try {
      // Seeding the buffer with the existing body makes writes append: a 4-byte body followed by
      // writeShort gives 6 bytes once reset.
      if (written == null) {
        written = new ByteArrayOutputStream();
        written.write(body);
      }
      // A fresh DataOutputStream per write is enough, since it adds no buffering of its own and
      // the bytes land straight in written.
      w.write(new DataOutputStream(written));
    } catch (IOException e) {
      throw jmsException("Cannot write the body", e);
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // written and in are transient, so pending writes are folded into body here; otherwise the
    // serialized form would lose them.
    if (written != null) body = written.toByteArray();
    out.defaultWriteObject();
  }

  public long getBodyLength() throws JMSException {
    checkReadable();
    return body.length;
  }

  public boolean readBoolean() throws JMSException { return (Boolean) read(DataInputStream::readBoolean); }
  public byte readByte() throws JMSException { return (Byte) read(DataInputStream::readByte); }
  public int readUnsignedByte() throws JMSException { return (Integer) read(DataInputStream::readUnsignedByte); }
  public short readShort() throws JMSException { return (Short) read(DataInputStream::readShort); }
  public int readUnsignedShort() throws JMSException { return (Integer) read(DataInputStream::readUnsignedShort); }
  public char readChar() throws JMSException { return (Character) read(DataInputStream::readChar); }
  public int readInt() throws JMSException { return (Integer) read(DataInputStream::readInt); }
  public long readLong() throws JMSException { return (Long) read(DataInputStream::readLong); }
  public float readFloat() throws JMSException { return (Float) read(DataInputStream::readFloat); }
  public double readDouble() throws JMSException { return (Double) read(DataInputStream::readDouble); }
  public String readUTF() throws JMSException { return (String) read(in -> in.readUTF()); }
  public int readBytes(byte[] b) throws JMSException { return readBytes(b, b.length); }
  /**
   * DataInputStream.read can return fewer than len bytes, and it returns -1 at the end of the body
   * instead of throwing.
   */
  public int readBytes(byte[] b, int len) throws JMSException { return (Integer) read(in -> in.read(b, 0, len)); }
  public void writeBoolean(boolean v) throws JMSException { write(out -> out.writeBoolean(v)); }
  public void writeByte(byte v) throws JMSException { write(out -> out.writeByte(v)); }
  public void writeShort(short v) throws JMSException { write(out -> out.writeShort(v)); }
  public void writeChar(char v) throws JMSException { write(out -> out.writeChar(v)); }
  public void writeInt(int v) throws JMSException { write(out -> out.writeInt(v)); }
  public void writeLong(long v) throws JMSException { write(out -> out.writeLong(v)); }
  public void writeFloat(float v) throws JMSException { write(out -> out.writeFloat(v)); }
  public void writeDouble(double v) throws JMSException { write(out -> out.writeDouble(v)); }
  public void writeUTF(String v) throws JMSException { write(out -> out.writeUTF(v)); }
  public void writeBytes(byte[] v) throws JMSException { write(out -> out.write(v)); }
  public void writeBytes(byte[] v, int off, int len) throws JMSException { write(out -> out.write(v, off, len)); }

  /**
   * The wrapper type picks the writer. An Integer 5 writes four bytes, and a String goes as
   * modified UTF-8 with its two-byte length. Any other type, such as a Map, is refused.
   */
  public void writeObject(Object v) throws JMSException {
    if (v instanceof Boolean) writeBoolean((Boolean) v);
    else if (v instanceof Byte) writeByte((Byte) v);
    else if (v instanceof Short) writeShort((Short) v);
    else if (v instanceof Character) writeChar((Character) v);
    else if (v instanceof Integer) writeInt((Integer) v);
    else if (v instanceof Long) writeLong((Long) v);
    else if (v instanceof Float) writeFloat((Float) v);
    else if (v instanceof Double) writeDouble((Double) v);
    else if (v instanceof String) writeUTF((String) v);
    else if (v instanceof byte[]) writeBytes((byte[]) v);
    else if (v == null) throw new NullPointerException("No value");
    else throw new MessageFormatException("A bytes message cannot hold a " + v.getClass().getName());
  }

  public void reset() {
    // Moves what was written into body and drops both streams, so the next read starts at byte 0
    // of everything written so far.
    if (written != null) body = written.toByteArray();
    written = null;
    in = null;
    bodyReadOnly = true;
  }

  public void clearBody() throws JMSException {
    // super.clearBody() handles the inherited state. The local buffers are then emptied, so the
    // next write starts from no bytes.
    super.clearBody();
    body = new byte[0];
    written = null;
    in = null;
  }
}
