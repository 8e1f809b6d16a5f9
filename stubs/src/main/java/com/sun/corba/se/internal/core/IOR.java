// Stand-in for the IOR of the JDK 1.3 ORB (com.sun.corba.se.internal.core), which is not part of
// later JDKs nor served as a library: an interoperable object reference, a repository id and an
// IIOP profile (host, port, object key). It is written in CDR as the type id and its profiles,
// the IIOP 1.0 profile (tag 0) an encapsulation of its version, host, port and key; other profiles
// read are skipped. Stringified it is "IOR:" and the hex digits of its encapsulation.
package com.sun.corba.se.internal.core;

import com.sun.corba.se.internal.iiop.CDRInputStream;
import com.sun.corba.se.internal.iiop.CDROutputStream;
import com.sun.corba.se.internal.iiop.ORB;

public class IOR {

  /** The reference to no object: no type id and no profile. */
  public static final IOR NULL = new IOR(null);

  private static final int TAG_INTERNET_IOP = 0;

  private String typeId = "";
  private Profile profile;

  /** An IOR to be read. */
  public IOR(ORB orb) {
  }

  public IOR(ORB orb, String typeId, String host, int port, byte[] key) {
    this.typeId = typeId;
    profile = new Profile(host, port, key);
  }

  public String getTypeId() {
    return typeId;
  }

  /** The IIOP profile; null for the null reference. */
  public Profile getProfile() {
    return profile;
  }

  public void write(CDROutputStream out) {
    out.write_string(typeId);
    out.write_long(profile == null ? 0 : 1);
    if (profile == null) return;
    out.write_long(TAG_INTERNET_IOP);
    CDROutputStream body = new CDROutputStream(null, false);
    body.write_octet((byte) 0);   // big-endian
    body.write_octet((byte) 1);   // IIOP 1.0
    body.write_octet((byte) 0);
    body.write_string(profile.getHost());
    body.write_short((short) profile.getPort());
    body.write_octet_sequence(profile.getObjectKey());
    out.write_octet_sequence(body.getBuffer());
  }

  public void read(CDRInputStream in) {
    typeId = in.read_string();
    for (int n = in.read_long(); n > 0; n--) {
      int tag = in.read_long();
      byte[] data = in.read_octet_sequence();
      if (tag == TAG_INTERNET_IOP && profile == null) {
        CDRInputStream body = new CDRInputStream(data, data.length);
        body.consumeEndian();
        body.read_octet();
        body.read_octet();
        profile = new Profile(body.read_string(), body.read_short() & 0xffff, body.read_octet_sequence());
      }
    }
  }

  public String stringify() {
    CDROutputStream out = new CDROutputStream(null, false);
    out.write_octet((byte) 0);
    write(out);
    StringBuilder s = new StringBuilder("IOR:");
    byte[] b = out.getBuffer();
    for (int i = 0; i < b.length; i++) s.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
    return s.toString();
  }
}
