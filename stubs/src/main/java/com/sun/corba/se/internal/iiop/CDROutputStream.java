// Stand-in for the CDR output stream of the JDK 1.3 ORB (com.sun.corba.se.internal.iiop), which is
// not part of later JDKs nor served as a library: writes the CORBA common data representation into
// a growing buffer, each primitive aligned on its size from the start of the buffer, big-endian
// unless made little-endian. Strings are ISO 8859-1 (GIOP 1.0's character set) with their NUL; a
// null string, which CDR does not have, is written as the length 0. Wide strings are UTF-16.
package com.sun.corba.se.internal.iiop;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CDROutputStream {

  private final boolean littleEndian;
  private byte[] buf;
  private int index;

  public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian) {
    this(orb, littleEndian, 256);
  }

  public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int size) {
    this.littleEndian = littleEndian;
    buf = new byte[Math.max(size, 16)];
  }

  /** The bytes written so far. */
  public byte[] getBuffer() {
    return Arrays.copyOf(buf, index);
  }

  private void put(long v, int n) {
    while (index % n != 0) write_octet((byte) 0);
    for (int i = 0; i < n; i++) write_octet((byte) (v >>> 8 * (littleEndian ? i : n - 1 - i)));
  }

  public void write_octet(byte b) {
    if (index == buf.length) buf = Arrays.copyOf(buf, 2 * buf.length);
    buf[index++] = b;
  }

  public void write_boolean(boolean b) {
    write_octet((byte) (b ? 1 : 0));
  }

  public void write_short(short v) {
    put(v, 2);
  }

  public void write_long(int v) {
    put(v, 4);
  }

  public void write_longlong(long v) {
    put(v, 8);
  }

  public void write_float(float v) {
    write_long(Float.floatToIntBits(v));
  }

  public void write_double(double v) {
    write_longlong(Double.doubleToLongBits(v));
  }

  public void write_string(String s) {
    if (s == null) {
      write_long(0);
      return;
    }
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    write_long(b.length + 1);
    write_octet_array(b, 0, b.length);
    write_octet((byte) 0);
  }

  /** A wide string as GIOP 1.0 has it: its length in characters with the NUL, each in two octets. */
  public void write_wstring(String s) {
    write_long(s.length() + 1);
    for (int i = 0; i < s.length(); i++) write_short((short) s.charAt(i));
    write_short((short) 0);
  }

  public void write_octet_array(byte[] b, int off, int len) {
    for (int i = off; i < off + len; i++) write_octet(b[i]);
  }

  /** A sequence of octets: its length, then the octets. */
  public void write_octet_sequence(byte[] b) {
    write_long(b.length);
    write_octet_array(b, 0, b.length);
  }
}
