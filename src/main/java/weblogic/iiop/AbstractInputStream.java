package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

import weblogic.rmi.extensions.WRMIInputStream;

/**
 * The arguments or the result of a call, read from an IIOP message in CDR: int as long, long as
 * long long, String as a CORBA::WStringValue value (a plain IDL string is taken too). A remote object comes as its IOR and is read as this server's
 * object, or a stub that calls it; a naming Name comes as a CosNaming name, a sequence of id
 * and kind; any other object comes serialized in a sequence of octets. Where the declared type
 * leaves it open, the serialized object's first octets tell it from an IOR.
 */
abstract class AbstractInputStream implements WRMIInputStream {

  final IIOPInputStream in;

  AbstractInputStream(IIOPInputStream in) {
    this.in = in;
  }

  public boolean readBoolean() {
    return in.read_boolean();
  }

  public byte readByte() {
    return in.read_octet();
  }

  public short readShort() {
    return in.read_short();
  }

  public int readInt() {
    return in.read_long();
  }

  public long readLong() {
    return in.read_longlong();
  }

  public float readFloat() {
    return in.read_float();
  }

  public double readDouble() {
    return in.read_double();
  }

  /** A CORBA::WStringValue value, or a plain IDL string. */
  public String readString() {
    in.mark(0);
    int tag = in.read_long();
    if ((tag & 0xffffff00) != 0x7fffff00) {
      in.reset();
      return in.read_string();
    }
    if ((tag & 1) != 0) skipString(); // codebase
    for (int n = (tag & 6) == 6 ? in.read_long() : (tag & 6) == 2 ? 1 : 0; n > 0; n--) skipString(); // type ids
    return in.read_wstring();
  }

  /** A string, or the indirection to one read before. */
  private void skipString() {
    int n = in.read_long();
    if (n == -1) in.read_long();
    else in.skip(n);
  }

  public Object readObject(Class c) throws IOException, ClassNotFoundException {
    if (c == Name.class) {
      CompositeName n = new CompositeName();
      try {
        for (int i = in.read_long(); i > 0; i--) {
          String id = in.read_string(), kind = in.read_string();
          n.add(kind == null || kind.length() == 0 ? id : id + "." + kind);
        }
      } catch (InvalidNameException e) {
        throw new IOException(e.toString());
      }
      return n;
    }
    if (!AbstractOutputStream.isRemote(c)) {
      in.mark(0);
      int n = in.read_long();
      if (n == 0) return null;
      boolean serialized = n > 1 && (in.read_octet() & 0xff) == 0xac;
      in.reset();
      if (serialized) return Utils.deserialize(in.read_octet_sequence());
    }
    IOR ior = new IOR(ConnectionManager.getORB());
    ior.read(in);
    return ior.getProfile() == null ? null : IIOPInvocationHandlerImpl.resolveObject(ior);
  }
}
