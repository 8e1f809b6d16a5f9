package weblogic.iiop;

import java.io.IOException;
import java.rmi.Remote;

import javax.naming.Name;

import weblogic.rmi.extensions.WRMIOutputStream;

/**
 * A GIOP 1.0 message being written, big-endian: the GIOP header, then the message's own header,
 * then the arguments or the result of a call, in the CDR that AbstractInputStream reads.
 */
abstract class AbstractOutputStream implements WRMIOutputStream, MessageTypeConstants {

  final EndPointImpl endPoint;
  final IIOPOutputStream out = new IIOPOutputStream();

  AbstractOutputStream(EndPointImpl endPoint, int type) {
    this.endPoint = endPoint;
    out.write_octet_array(new byte[] {'G', 'I', 'O', 'P', 1, 0, 0, (byte) type}, 0, 8);
    out.write_long(0);
  }

  /** Whether values of the type travel as IORs. */
  static boolean isRemote(Class c) {
    return Remote.class.isAssignableFrom(c) || org.omg.CORBA.Object.class.isAssignableFrom(c);
  }

  /** The message, its size in the header. */
  byte[] getMessage() {
    byte[] b = out.getBuffer();
    int size = b.length - 12;
    for (int i = 0; i < 4; i++) b[8 + i] = (byte) (size >>> 24 - 8 * i);
    return b;
  }

  public void writeBoolean(boolean v) {
    out.write_boolean(v);
  }

  public void writeByte(int v) {
    out.write_octet((byte) v);
  }

  public void writeShort(int v) {
    out.write_short((short) v);
  }

  public void writeInt(int v) {
    out.write_long(v);
  }

  public void writeLong(long v) {
    out.write_longlong(v);
  }

  public void writeFloat(float v) {
    out.write_float(v);
  }

  public void writeDouble(double v) {
    out.write_double(v);
  }

  /** A CORBA::WStringValue value: its tag, its type id and the wide string; or the null value. */
  public void writeString(String s) {
    if (s == null) {
      out.write_long(0);
      return;
    }
    out.write_long(0x7fffff02);
    out.write_string("IDL:omg.org/CORBA/WStringValue:1.0");
    out.write_wstring(s);
  }

  public void writeObject(Object o, Class c) throws IOException {
    if (c == Name.class && o != null) {
      Name n = (Name) o;
      out.write_long(n.size());
      for (int i = 0; i < n.size(); i++) {
        out.write_string(n.get(i));
        out.write_string("");
      }
    } else if (isRemote(c) || o instanceof Remote || o instanceof org.omg.CORBA.Object) {
      out.writeRemote(o);
    } else if (o == null) {
      out.write_long(0);
    } else {
      out.write_octet_sequence(Utils.serialize(o));
    }
  }
}
