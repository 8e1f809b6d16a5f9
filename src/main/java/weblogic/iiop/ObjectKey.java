package weblogic.iiop;

import org.omg.CORBA.MARSHAL;

import weblogic.rjvm.JVMID;

/**
 * The object key in the IORs of this server's objects: an encapsulation of "OID", the host the
 * IOR names, the object id, and the id of the JVM that made it.
 */
public final class ObjectKey {

  private static final String MAGIC = "OID";

  private final String host;
  private final int oid;
  private final String jvm;

  /** A key read; MARSHAL when it is not of this kind. */
  public ObjectKey(byte[] key) {
    IIOPInputStream in = new IIOPInputStream(key, key.length);
    in.consumeEndian();
    if (!MAGIC.equals(in.read_string())) throw new MARSHAL("Unknown object key");
    host = in.read_string();
    oid = in.read_long();
    jvm = in.read_string();
  }

  public ObjectKey(String host, int oid) {
    this.host = host;
    this.oid = oid;
    jvm = JVMID.localID().objectToString();
  }

  /** Whether the key was made by this JVM. */
  public static boolean isUnmarshaledKeyWLS(byte[] key) {
    try {
      return new ObjectKey(key).jvm.equals(JVMID.localID().objectToString());
    } catch (RuntimeException e) {
      return false;
    }
  }

  public int getObjectID() {
    return oid;
  }

  public byte[] getEncapsulation() {
    IIOPOutputStream out = new IIOPOutputStream();
    out.write_octet((byte) 0);
    out.write_string(MAGIC);
    out.write_string(host);
    out.write_long(oid);
    out.write_string(jvm);
    return out.getBuffer();
  }
}
