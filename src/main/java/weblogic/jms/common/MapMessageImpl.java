/*
 * Stores named body values in a hash map and passes every typed read to MessageImpl.convert, so a
 * value set as one type can be read as another under the same widening and parsing rules as
 * properties. Every setter funnels into setObject, which checks that the body is writable,
 * requires a non-empty name and admits byte arrays or values that checkValue accepts. clearBody
 * makes the body writable again and empties the map.
 */
package weblogic.jms.common;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A message whose body is named values of the primitive types, strings and byte arrays, read
 * with the conversions of properties.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage {

  /**
   * Keys are entry names; setting a name again replaces its value.
   */
  private HashMap map = new HashMap();

  /**
   * A missing name reads as null here, so getString and getBytes return null, getBoolean returns
   * false and the numeric getters fail in the parse.
   */
  private Object get(String name, Class c) throws JMSException {
    return convert(map.get(name), c);
  }

  public boolean getBoolean(String n) throws JMSException { return (Boolean) get(n, Boolean.class); }
  public byte getByte(String n) throws JMSException { return (Byte) get(n, Byte.class); }
  public short getShort(String n) throws JMSException { return (Short) get(n, Short.class); }
  public char getChar(String n) throws JMSException { return (Character) get(n, Character.class); }
  public int getInt(String n) throws JMSException { return (Integer) get(n, Integer.class); }
  public long getLong(String n) throws JMSException { return (Long) get(n, Long.class); }
  public float getFloat(String n) throws JMSException { return (Float) get(n, Float.class); }
  public double getDouble(String n) throws JMSException { return (Double) get(n, Double.class); }
  public String getString(String n) throws JMSException { return (String) get(n, String.class); }
  public byte[] getBytes(String n) throws JMSException { return (byte[]) get(n, byte[].class); }
  public Object getObject(String n) { return map.get(n); }
  public Enumeration getMapNames() { return Collections.enumeration(map.keySet()); }
  public boolean itemExists(String n) { return map.containsKey(n); }
  public void setBoolean(String n, boolean v) throws JMSException { setObject(n, Boolean.valueOf(v)); }
  public void setByte(String n, byte v) throws JMSException { setObject(n, Byte.valueOf(v)); }
  public void setShort(String n, short v) throws JMSException { setObject(n, Short.valueOf(v)); }
  public void setChar(String n, char v) throws JMSException { setObject(n, Character.valueOf(v)); }
  public void setInt(String n, int v) throws JMSException { setObject(n, Integer.valueOf(v)); }
  public void setLong(String n, long v) throws JMSException { setObject(n, Long.valueOf(v)); }
  public void setFloat(String n, float v) throws JMSException { setObject(n, Float.valueOf(v)); }
  public void setDouble(String n, double v) throws JMSException { setObject(n, Double.valueOf(v)); }
  public void setString(String n, String v) throws JMSException { setObject(n, v); }
  /**
   * Stores a clone, so later changes to the caller's array do not reach the message; a null array
   * throws NullPointerException.
   */
  public void setBytes(String n, byte[] v) throws JMSException { setObject(n, v.clone()); }

  public void setBytes(String n, byte[] v, int off, int len) throws JMSException {
    // Copies len bytes starting at off, e.g. off 1 and len 2 on a four-byte array keep bytes 1 and
    // 2.
    setObject(n, java.util.Arrays.copyOfRange(v, off, off + len));
  }

  public void setObject(String name, Object v) throws JMSException {
    checkWritable();
    if (name == null || name.length() == 0) throw new IllegalArgumentException("A map entry needs a name");
    // Byte arrays skip checkValue, which would reject them.
    map.put(name, v instanceof byte[] ? v : checkValue(v));
  }

  public void clearBody() throws JMSException {
    super.clearBody();
    map.clear();
  }
}
