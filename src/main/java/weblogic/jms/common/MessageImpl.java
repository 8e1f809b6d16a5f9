/*
 * Holds a message's JMS headers and typed properties, and gives subclasses the shared body
 * machinery: readOnly guards the properties, bodyReadOnly guards the body, and convert performs
 * every typed read of either. The server assigns the numeric id through setId, which also derives
 * the JMSMessageID, and equality and hashing rest on that id. received() freezes both parts and
 * keeps the session so acknowledge() can reach it. toBytes and fromBytes serialize through Java
 * object streams, both for copy() and for bodies kept serialized, and getVariable exposes headers
 * and properties to selectors.
 */
package weblogic.jms.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import weblogic.jms.client.SessionImpl;
import weblogic.rmi.internal.Utilities;
import weblogic.utils.expressions.Expression;

/**
 * A message: its headers, its typed properties and, in the subclasses, its body. The server
 * gives each sent message an id, its JMSMessageID. A received message's properties and body are
 * read-only until they are cleared. A value is read as another type by the conversions of JMS
 * (a narrower integer or float widens, and a string parses); any other is a
 * MessageFormatException. A selector reads the headers JMSDeliveryMode, JMSPriority,
 * JMSMessageID, JMSTimestamp, JMSCorrelationID and JMSType, and the properties.
 */
public class MessageImpl implements Message, Serializable, Expression.Variables {

  /**
   * The position in each array is the widening rank: convert turns a value only into a class later
   * in the same array, so Byte reaches Short, Integer and Long, and Float reaches Double.
   */
  private static final Class[] INTEGRAL = {Byte.class, Short.class, Integer.class, Long.class};
  private static final Class[] FLOATING = {Float.class, Double.class};

  private long id;
  private long connectionId;
  private String messageId;
  private long timestamp;
  private String correlationId;
  private Destination replyTo;
  private Destination destination;
  private int deliveryMode = DEFAULT_DELIVERY_MODE;
  private boolean redelivered;
  private String type;
  private long expiration;
  private int priority = DEFAULT_PRIORITY;
  /**
   * A Hashtable cannot hold null values, which is why setObjectProperty removes a property set to
   * null instead of storing it.
   */
  private Hashtable properties = new Hashtable();
  protected boolean readOnly;
  protected boolean bodyReadOnly;
  /** The receiving session's acknowledgement, for acknowledge(). */
  private transient SessionImpl session;

  public long getId() {
    return id;
  }

  /** Given by the server on send: the id, and the sending connection's id. */
  public void setId(long id, long connectionId) {
    this.id = id;
    this.connectionId = connectionId;
    // For example id 42 gives "ID:42"; a later setJMSMessageID can replace this string without
    // changing id.
    messageId = "ID:" + id;
  }

  public long getConnectionId() {
    return connectionId;
  }

  /** The message as received by the session: read-only, acknowledged through it. */
  public void received(SessionImpl session) {
    // The session field is transient, so a copy or serialized form of the message loses it and its
    // acknowledge() then does nothing.
    this.session = session;
    readOnly = bodyReadOnly = true;
  }

  /** A copy of the message; a remote object that cannot be copied, as a temporary queue's session, is left out. */
  public MessageImpl copy() throws JMSException {
    // Round-trips through toBytes and fromBytes, so transient fields are dropped while the id and
    // both read-only flags carry over.
    return (MessageImpl) fromBytes(toBytes(this));
  }

  public static byte[] toBytes(Object o) throws JMSException {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(b) {
        {
          // Must run before writeObject, or the stream never calls replaceObject.
          enableReplaceObject(true);
        }

        protected Object replaceObject(Object o) {
          // A non-serializable remote object is written as null, so the field holding it reads
          // back as null instead of the write failing with NotSerializableException.
          return o instanceof Remote && !(o instanceof Serializable) ? null : o;
        }
      };
      out.writeObject(o);
      // Closing flushes the stream's buffered data; calling toByteArray before it could miss the
      // tail.
      out.close();
      return b.toByteArray();
    } catch (IOException e) {
      throw jmsException("Cannot serialize " + o, e);
    }
  }

  public static Object fromBytes(byte[] b) throws JMSException {
    try {
      return new ObjectInputStream(new ByteArrayInputStream(b)) {
        protected Class resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException {
          try {
            // The stream's default class lookup is tried first; only its ClassNotFoundException
            // triggers the fallback, whose own failure reaches the catch below.
            return super.resolveClass(d);
          } catch (ClassNotFoundException e) {
            return Utilities.classForName(d.getName()); // an application's class, from the thread's loader
          }
        }
      }.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw jmsException("Cannot deserialize", e);
    }
  }

  public static JMSException jmsException(String msg, Exception e) {
    JMSException x = new JMSException(msg + ": " + e);
    x.setLinkedException(e);
    return x;
  }

  public Object getVariable(String name) {
    // A null name throws NullPointerException from the switch; delivery mode is given as the
    // string PERSISTENT or NON_PERSISTENT for selectors to compare, and any other name, including
    // other JMS headers, is looked up among the properties, null if absent.
    switch (name) {
    case "JMSDeliveryMode": return deliveryMode == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
    case "JMSPriority": return Integer.valueOf(priority);
    case "JMSMessageID": return messageId;
    case "JMSTimestamp": return Long.valueOf(timestamp);
    case "JMSCorrelationID": return correlationId;
    case "JMSType": return type;
    default: return properties.get(name);
    }
  }

  /**
   * The value as the type: itself, a narrower integral or floating value widened, or a string
   * parsed. Null is null as a string and as bytes; another type parses it.
   */
  public static Object convert(Object v, Class c) throws JMSException {
    // A non-null value already of the class, or of a subclass, is returned unchanged; with
    // Object.class every non-null value passes here.
    if (v != null && c.isInstance(v)) return v;
    // Any non-byte-array value reads as its toString, e.g. Integer 7 as "7"; a byte array read as
    // String falls through to the MessageFormatException.
    if (c == String.class && !(v instanceof byte[])) return v == null ? null : v.toString();
    if (v == null && c == byte[].class) return null;
    // Strings and null parse: "12" read as Short gives 12, null or text other than true (ignoring
    // case) reads as Boolean false, and unparsable text throws the parser's unchecked exception
    // rather than a MessageFormatException.
    if (v == null || v instanceof String) {
      String s = (String) v;
      if (c == Boolean.class) return Boolean.valueOf(s);
      if (c == Byte.class) return Byte.valueOf(s);
      if (c == Short.class) return Short.valueOf(s);
      if (c == Integer.class) return Integer.valueOf(s);
      if (c == Long.class) return Long.valueOf(s);
      if (c == Float.class) return Float.valueOf(s);
      if (c == Double.class) return Double.valueOf(s);
      // A null asked for as a type with no parse, such as Character, ends here.
      if (v == null) throw new NullPointerException("No value");
    }
    for (Class[] kinds : new Class[][] {INTEGRAL, FLOATING}) {
      // For a Short 5 read as Long, from is 1 and to is 3 in INTEGRAL, so it widens to Long 5; a
      // Long read as Short, or an Integer read as Float (different arrays), fails below.
      int from = java.util.Arrays.asList(kinds).indexOf(v.getClass()), to = java.util.Arrays.asList(kinds).indexOf(c);
      if (from >= 0 && to > from) {
        Number n = (Number) v;
        // Byte and Float never appear as targets because they hold index 0, so the last branch
        // serves only Double; the cast to Object keeps the nested conditionals from unboxing and
        // promoting every result to double.
        return c == Short.class ? Short.valueOf(n.shortValue()) : c == Integer.class ? Integer.valueOf(n.intValue())
          : c == Long.class ? (Object) Long.valueOf(n.longValue()) : Double.valueOf(n.doubleValue());
      }
    }
    throw new MessageFormatException("A " + v.getClass().getName() + " cannot be read as " + c.getName());
  }

  /** A value of a type messages carry: a primitive's wrapper or a string. */
  static Object checkValue(Object v) throws MessageFormatException {
    // Byte arrays are not accepted here; the body setters that take them bypass this check.
    if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) return v;
    throw new MessageFormatException("A message cannot carry a " + v.getClass().getName());
  }

  protected void checkWritable() throws JMSException {
    // A new message's body is writable and not readable; received() or a subclass reset turns that
    // around, and clearBody turns it back.
    if (bodyReadOnly) throw new MessageNotWriteableException("The body is read-only");
  }

  protected void checkReadable() throws JMSException {
    if (!bodyReadOnly) throw new MessageNotReadableException("The body is write-only");
  }

  public void clearBody() throws JMSException {
    // Subclasses call this first and then drop their own body data; properties and headers stay.
    bodyReadOnly = false;
  }

  public void acknowledge() throws JMSException {
    if (session != null) session.acknowledge();
  }

  public String getJMSMessageID() { return messageId; }
  public void setJMSMessageID(String id) { messageId = id; }
  public long getJMSTimestamp() { return timestamp; }
  public void setJMSTimestamp(long t) { timestamp = t; }
  public byte[] getJMSCorrelationIDAsBytes() { return correlationId == null ? null : correlationId.getBytes(); }
  public void setJMSCorrelationIDAsBytes(byte[] b) { correlationId = b == null ? null : new String(b); }
  public void setJMSCorrelationID(String id) { correlationId = id; }
  public String getJMSCorrelationID() { return correlationId; }
  public Destination getJMSReplyTo() { return replyTo; }
  public void setJMSReplyTo(Destination d) { replyTo = d; }
  public Destination getJMSDestination() { return destination; }
  public void setJMSDestination(Destination d) { destination = d; }
  public int getJMSDeliveryMode() { return deliveryMode; }
  public void setJMSDeliveryMode(int mode) { deliveryMode = mode; }
  public boolean getJMSRedelivered() { return redelivered; }
  public void setJMSRedelivered(boolean r) { redelivered = r; }
  public String getJMSType() { return type; }
  public void setJMSType(String t) { type = t; }
  public long getJMSExpiration() { return expiration; }
  public void setJMSExpiration(long e) { expiration = e; }
  public int getJMSPriority() { return priority; }
  public void setJMSPriority(int p) { priority = p; }

  public void clearProperties() {
    properties.clear();
    // Emptying the properties also makes them writable again; the body's state is untouched.
    readOnly = false;
  }

  public boolean propertyExists(String name) { return properties.containsKey(name); }
  /**
   * A missing property reads as false here, while the numeric getters below fail in the parse and
   * getStringProperty returns null.
   */
  public boolean getBooleanProperty(String n) throws JMSException { return (Boolean) convert(properties.get(n), Boolean.class); }
  public byte getByteProperty(String n) throws JMSException { return (Byte) convert(properties.get(n), Byte.class); }
  public short getShortProperty(String n) throws JMSException { return (Short) convert(properties.get(n), Short.class); }
  public int getIntProperty(String n) throws JMSException { return (Integer) convert(properties.get(n), Integer.class); }
  public long getLongProperty(String n) throws JMSException { return (Long) convert(properties.get(n), Long.class); }
  public float getFloatProperty(String n) throws JMSException { return (Float) convert(properties.get(n), Float.class); }
  public double getDoubleProperty(String n) throws JMSException { return (Double) convert(properties.get(n), Double.class); }
  public String getStringProperty(String n) throws JMSException { return (String) convert(properties.get(n), String.class); }
  public Object getObjectProperty(String n) { return properties.get(n); }
  public Enumeration getPropertyNames() { return properties.keys(); }
  public void setBooleanProperty(String n, boolean v) throws JMSException { setObjectProperty(n, Boolean.valueOf(v)); }
  public void setByteProperty(String n, byte v) throws JMSException { setObjectProperty(n, Byte.valueOf(v)); }
  public void setShortProperty(String n, short v) throws JMSException { setObjectProperty(n, Short.valueOf(v)); }
  public void setIntProperty(String n, int v) throws JMSException { setObjectProperty(n, Integer.valueOf(v)); }
  public void setLongProperty(String n, long v) throws JMSException { setObjectProperty(n, Long.valueOf(v)); }
  public void setFloatProperty(String n, float v) throws JMSException { setObjectProperty(n, Float.valueOf(v)); }
  public void setDoubleProperty(String n, double v) throws JMSException { setObjectProperty(n, Double.valueOf(v)); }
  public void setStringProperty(String n, String v) throws JMSException { setObjectProperty(n, v); }

  public void setObjectProperty(String name, Object v) throws JMSException {
    // Checked first, so even removing a property by setting null fails on a received message.
    if (readOnly) throw new MessageNotWriteableException("The properties are read-only");
    if (name == null || name.length() == 0) throw new IllegalArgumentException("A property needs a name");
    // Characters are refused for properties although checkValue admits them for map and stream
    // bodies.
    if (v instanceof Character) throw new MessageFormatException("A property cannot be a Character");
    if (v == null) properties.remove(name);
    else properties.put(name, checkValue(v));
  }

  public boolean equals(Object o) {
    // && binds tighter than ||: two messages with the same non-zero id are equal, such as a sent
    // message and its copy(), while unsent messages with id 0 equal only themselves.
    return o instanceof MessageImpl && ((MessageImpl) o).id == id && id != 0 || o == this;
  }

  public int hashCode() {
    // Folds the 64-bit id into an int, so equal messages share a hash; all unsent messages hash to
    // 0.
    return (int) (id ^ id >>> 32);
  }

  public String toString() {
    return getClass().getName() + "[" + messageId + "]";
  }
}
