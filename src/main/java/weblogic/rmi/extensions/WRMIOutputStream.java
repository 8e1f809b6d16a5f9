package weblogic.rmi.extensions;

import java.io.IOException;

/**
 * Where a remote call's arguments, or its result, are written; the reading side reads them back
 * with the WRMIInputStream calls of the same types, in the same order.
 */
public interface WRMIOutputStream {
  void writeBoolean(boolean v) throws IOException;
  void writeByte(int v) throws IOException;
  void writeShort(int v) throws IOException;
  void writeInt(int v) throws IOException;
  void writeLong(long v) throws IOException;
  void writeFloat(float v) throws IOException;
  void writeDouble(double v) throws IOException;
  void writeString(String s) throws IOException;
  /** An object of the declared type c; a remote object travels as a reference to it. */
  void writeObject(Object o, Class c) throws IOException;
}
