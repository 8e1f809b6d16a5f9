package weblogic.jms.common;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * A message whose body is a sequence of values, read in order with the conversions of
 * properties; a value that cannot be read as the type asked for stays to be read again.
 * reset() ends the writing and reads from the start.
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage {

  private ArrayList values = new ArrayList();
  private transient int pos;
  /** Bytes of the byte array at pos already read by readBytes; -1 when none. */
  private transient int offset = -1;

  private Object read(Class c) throws JMSException {
    checkReadable();
    if (pos >= values.size()) throw new MessageEOFException("The end of the stream");
    Object v = convert(values.get(pos), c);
    pos++;
    offset = -1;
    return v;
  }

  public boolean readBoolean() throws JMSException { return (Boolean) read(Boolean.class); }
  public byte readByte() throws JMSException { return (Byte) read(Byte.class); }
  public short readShort() throws JMSException { return (Short) read(Short.class); }
  public char readChar() throws JMSException { return (Character) read(Character.class); }
  public int readInt() throws JMSException { return (Integer) read(Integer.class); }
  public long readLong() throws JMSException { return (Long) read(Long.class); }
  public float readFloat() throws JMSException { return (Float) read(Float.class); }
  public double readDouble() throws JMSException { return (Double) read(Double.class); }
  public String readString() throws JMSException { return (String) read(String.class); }
  public Object readObject() throws JMSException { return read(Object.class); }

  /** Reads a byte array in pieces of b's size; -1 once it is read, and for a null. */
  public int readBytes(byte[] b) throws JMSException {
    checkReadable();
    if (pos >= values.size()) throw new MessageEOFException("The end of the stream");
    Object v = values.get(pos);
    if (v != null && !(v instanceof byte[])) throw new MessageFormatException("Not a byte array");
    byte[] a = (byte[]) v;
    if (a == null || offset >= a.length) {
      pos++;
      offset = -1;
      return -1;
    }
    offset = Math.max(offset, 0);
    int n = Math.min(b.length, a.length - offset);
    System.arraycopy(a, offset, b, 0, n);
    offset += n;
    return n;
  }

  public void writeBoolean(boolean v) throws JMSException { writeObject(Boolean.valueOf(v)); }
  public void writeByte(byte v) throws JMSException { writeObject(Byte.valueOf(v)); }
  public void writeShort(short v) throws JMSException { writeObject(Short.valueOf(v)); }
  public void writeChar(char v) throws JMSException { writeObject(Character.valueOf(v)); }
  public void writeInt(int v) throws JMSException { writeObject(Integer.valueOf(v)); }
  public void writeLong(long v) throws JMSException { writeObject(Long.valueOf(v)); }
  public void writeFloat(float v) throws JMSException { writeObject(Float.valueOf(v)); }
  public void writeDouble(double v) throws JMSException { writeObject(Double.valueOf(v)); }
  public void writeString(String v) throws JMSException { writeObject(v); }
  public void writeBytes(byte[] v) throws JMSException { writeObject(v.clone()); }
  public void writeBytes(byte[] v, int off, int len) throws JMSException { writeObject(java.util.Arrays.copyOfRange(v, off, off + len)); }

  public void writeObject(Object v) throws JMSException {
    checkWritable();
    values.add(v instanceof byte[] ? v : checkValue(v));
  }

  public void reset() {
    bodyReadOnly = true;
    pos = 0;
    offset = -1;
  }

  public void clearBody() throws JMSException {
    super.clearBody();
    values.clear();
    reset();
    bodyReadOnly = false;
  }
}
