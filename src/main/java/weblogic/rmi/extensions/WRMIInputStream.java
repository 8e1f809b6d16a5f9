package weblogic.rmi.extensions;

import java.io.IOException;

/**
 * Where a remote call's arguments, or its result, are read from.
 */
public interface WRMIInputStream {
  boolean readBoolean() throws IOException;
  byte readByte() throws IOException;
  short readShort() throws IOException;
  int readInt() throws IOException;
  long readLong() throws IOException;
  float readFloat() throws IOException;
  double readDouble() throws IOException;
  String readString() throws IOException;
  /** An object of the declared type c; a reference to a remote object comes as a stub. */
  Object readObject(Class c) throws IOException, ClassNotFoundException;
}
