package weblogic.iiop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import weblogic.rmi.internal.Utilities;

/**
 * Repository ids, and the values that travel serialized over IIOP.
 */
public final class Utils {

  private Utils() {}

  /**
   * The Java class a repository id names: "RMI:a.b.C:..." and "IDL:a/b/C:1.0" give "a.b.C", the
   * OMG's "IDL:omg.org/X:1.0" the class org.omg.X; null for any other.
   */
  public static String getClassNameFromID(String id) {
    int start = id == null ? -1 : id.indexOf(':');
    int end = start < 0 ? -1 : id.indexOf(':', start + 1);
    if (end < 0) return null;
    String name = id.substring(start + 1, end);
    if (id.startsWith("RMI:")) return name;
    if (!id.startsWith("IDL:")) return null;
    if (name.startsWith("omg.org/")) name = "org/omg/" + name.substring(8);
    return name.replace('/', '.');
  }

  static byte[] serialize(Object o) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(b)) {
      out.writeObject(o);
    }
    return b.toByteArray();
  }

  /** Classes this class's loader does not have come from the thread's. */
  static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)) {
      protected Class resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException {
        try {
          return super.resolveClass(d);
        } catch (ClassNotFoundException e) {
          return Utilities.classForName(d.getName());
        }
      }
    };
    return in.readObject();
  }
}
