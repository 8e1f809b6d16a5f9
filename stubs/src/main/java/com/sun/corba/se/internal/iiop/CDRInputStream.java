// Stand-in for the CDR input stream of the JDK 1.3 ORB (com.sun.corba.se.internal.iiop), which is
// not part of later JDKs nor served as a library: reads the CORBA common data representation from
// a buffer, each primitive aligned on its size from the start of the buffer, in the byte order
// given (big-endian until told otherwise). Reading past the end raises MARSHAL. Strings are
// ISO 8859-1, the length 0 read as a null string; wide strings are UTF-16.
package com.sun.corba.se.internal.iiop;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.MARSHAL;

public class CDRInputStream {

  private final byte[] buf;
  private final int end;
  private int index;
  private int mark;
  private boolean littleEndian;

  public CDRInputStream(byte[] buf, int length) {
    this.buf = buf;
    end = length;
  }

  /** Reads the octet that begins an encapsulation and takes the byte order it gives. */
  public void consumeEndian() {
    littleEndian = (read_octet() & 1) != 0;
  }

  public void setLittleEndian(boolean littleEndian) {
    this.littleEndian = littleEndian;
  }

  public void skip(int n) {
    need(n);
    index += n;
  }

  public void mark(int readLimit) {
    mark = index;
  }

  public void reset() {
    index = mark;
  }

  private void need(int n) {
    if (n < 0 || n > end - index) throw new MARSHAL("Read past the end of the data");
  }

  private long get(int n) {
    index = (index + n - 1) / n * n;
    need(n);
    long v = 0;
    for (int i = 0; i < n; i++) v |= (long) (buf[index + i] & 0xff) << 8 * (littleEndian ? i : n - 1 - i);
    index += n;
    return v;
  }

  public byte read_octet() {
    need(1);
    return buf[index++];
  }

  public boolean read_boolean() {
    return read_octet() != 0;
  }

  public short read_short() {
    return (short) get(2);
  }

  public int read_long() {
    return (int) get(4);
  }

  public long read_longlong() {
    return get(8);
  }

  public float read_float() {
    return Float.intBitsToFloat(read_long());
  }

  public double read_double() {
    return Double.longBitsToDouble(read_longlong());
  }

  public String read_string() {
    int n = read_long();
    if (n == 0) return null;
    need(n);
    String s = new String(buf, index, n - 1, StandardCharsets.ISO_8859_1);
    index += n;
    return s;
  }

  /** A wide string as GIOP 1.0 has it: its length in characters with the NUL, each in two octets. */
  public String read_wstring() {
    int n = read_long();
    if (n < 1) throw new MARSHAL("Bad wide string length " + n);
    StringBuilder s = new StringBuilder();
    for (int i = 1; i < n; i++) s.append((char) read_short());
    read_short();
    return s.toString();
  }

  /** A sequence of octets: its length, then the octets. */
  public byte[] read_octet_sequence() {
    int n = read_long();
    need(n);
    byte[] b = new byte[n];
    System.arraycopy(buf, index, b, 0, n);
    index += n;
    return b;
  }
}
