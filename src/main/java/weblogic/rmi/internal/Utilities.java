package weblogic.rmi.internal;

import java.io.Externalizable;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.server.Unreferenced;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import weblogic.rmi.extensions.RemoteObjectReference;
import weblogic.rmi.extensions.Request;
import weblogic.rmi.extensions.Response;
import weblogic.rmi.extensions.WRMIInputStream;
import weblogic.rmi.extensions.WRMIOutputStream;

/**
 * What stubs and skeletons share: class loading, method tables, and the rule that writes and
 * reads a value by its declared type.
 */
public final class Utilities {

  private Utilities() {}

  /** The class by its name, from the thread's context class loader or else this one's. */
  public static Class classForName(String name) throws ClassNotFoundException {
    ClassLoader l = Thread.currentThread().getContextClassLoader();
    if (l != null) {
      try {
        return Class.forName(name, false, l);
      } catch (ClassNotFoundException e) {
        // try this class's loader
      }
    }
    return Class.forName(name);
  }

  /** The public interfaces of the class and its superclasses, markers left out. */
  public static Class[] getRemoteInterfaces(Class c) {
    LinkedHashSet found = new LinkedHashSet();
    for (; c != null; c = c.getSuperclass()) {
      Class[] is = c.getInterfaces();
      for (int i = 0; i < is.length; i++) {
        if (Modifier.isPublic(is[i].getModifiers()) && is[i] != Remote.class
            && is[i] != Serializable.class && is[i] != Externalizable.class && is[i] != Unreferenced.class) {
          found.add(is[i]);
        }
      }
    }
    return (Class[]) found.toArray(new Class[found.size()]);
  }

  /** A method's name and parameter types. */
  public static String signature(Method m) {
    StringBuilder b = new StringBuilder(m.getName()).append('(');
    Class[] p = m.getParameterTypes();
    for (int i = 0; i < p.length; i++) b.append(i == 0 ? "" : ",").append(p[i].getName());
    return b.append(')').toString();
  }

  /** The methods of the interfaces, one per signature, in the order of their signatures. */
  public static Method[] getMethods(Class[] interfaces) {
    TreeMap bySignature = new TreeMap();
    for (int i = 0; i < interfaces.length; i++) {
      Method[] ms = interfaces[i].getMethods();
      for (int j = 0; j < ms.length; j++) {
        if (!Modifier.isStatic(ms[j].getModifiers())) bySignature.put(signature(ms[j]), ms[j]);
      }
    }
    return (Method[]) bySignature.values().toArray(new Method[bySignature.size()]);
  }

  /**
   * Calls the method at the index of the remote object's table: writes the arguments, sends the
   * call, throws what the call threw or returns its result.
   */
  public static Object invoke(RemoteObjectReference ref, Method m, int index, Object[] args)
    throws Throwable {
    Request req = ref.getRequest(m, index);
    Class[] p = m.getParameterTypes();
    for (int i = 0; i < p.length; i++) writeValue(req.getOutputStream(), p[i], args[i]);
    Response res = req.sendReceive();
    Throwable t = res.getThrowable();
    if (t != null) throw t;
    return readValue(res.getMsg(), m.getReturnType());
  }

  public static void writeValue(WRMIOutputStream out, Class c, Object v) throws IOException {
    if (c == void.class) return;
    else if (c == boolean.class) out.writeBoolean(((Boolean) v).booleanValue());
    else if (c == byte.class) out.writeByte(((Byte) v).byteValue());
    else if (c == short.class) out.writeShort(((Short) v).shortValue());
    else if (c == int.class) out.writeInt(((Integer) v).intValue());
    else if (c == long.class) out.writeLong(((Long) v).longValue());
    else if (c == float.class) out.writeFloat(((Float) v).floatValue());
    else if (c == double.class) out.writeDouble(((Double) v).doubleValue());
    else if (c == String.class) out.writeString((String) v);
    else out.writeObject(v, c);
  }

  public static Object readValue(WRMIInputStream in, Class c) throws IOException, ClassNotFoundException {
    if (c == void.class) return null;
    else if (c == boolean.class) return Boolean.valueOf(in.readBoolean());
    else if (c == byte.class) return Byte.valueOf(in.readByte());
    else if (c == short.class) return Short.valueOf(in.readShort());
    else if (c == int.class) return Integer.valueOf(in.readInt());
    else if (c == long.class) return Long.valueOf(in.readLong());
    else if (c == float.class) return Float.valueOf(in.readFloat());
    else if (c == double.class) return Double.valueOf(in.readDouble());
    else if (c == String.class) return in.readString();
    else return in.readObject(c);
  }
}
