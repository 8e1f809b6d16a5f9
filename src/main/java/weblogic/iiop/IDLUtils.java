package weblogic.iiop;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import weblogic.utils.compiler.CodeGenerationException;

/**
 * The names of a remote interface's methods as IIOP operations, by the OMG's Java to IDL
 * mapping.
 */
public final class IDLUtils {

  private static final String KEYWORDS = " abstract any attribute boolean case char const context custom"
    + " default double enum exception factory false fixed float in inout interface local long module native"
    + " object octet oneway out primarykey private public raises readonly sequence short string struct"
    + " supports switch true truncatable typedef union unsigned valuebase valuetype void wchar wstring ";

  private IDLUtils() {}

  /**
   * The operation name of the method among all the interface's methods: a property's accessor
   * is _get_ or _set_ and the property; an overloaded method's name is followed by __ and the
   * IDL type of each parameter, joined by __; a name that is an IDL keyword takes a leading _, a
   * leading _ becomes J_, and a character IDL does not have becomes U and its four hex digits.
   */
  public static String getMangledMethodName(Method m, Method[] all) throws CodeGenerationException {
    String property = getPropertyName(m, all);
    if (property != null) return property;
    StringBuilder name = new StringBuilder(getIdentifier(m.getName()));
    for (int i = 0; i < all.length; i++) {
      if (all[i].getName().equals(m.getName()) && !all[i].equals(m)) {
        name.append("__");
        Class[] p = m.getParameterTypes();
        for (int j = 0; j < p.length; j++) name.append(j == 0 ? "" : "__").append(getTypeName(p[j]));
        break;
      }
    }
    return name.toString();
  }

  /**
   * The Java method name an operation name stands for: the name without its overload suffix or
   * escapes, getX and setX for a property's accessors, and lookup for the CosNaming resolve that
   * CORBA clients call on a naming context.
   */
  public static String getUnmangledMethodName(Class c, String op) {
    if (op.equals("resolve")) return "lookup";
    int overload = op.indexOf("__", 1);
    if (overload > 0) op = op.substring(0, overload);
    if (op.length() > 5 && (op.startsWith("_get_") || op.startsWith("_set_"))) {
      return op.substring(1, 4) + Character.toUpperCase(op.charAt(5)) + op.substring(6);
    }
    if (op.startsWith("J_")) return op.substring(1);
    return op.startsWith("_") ? op.substring(1) : op;
  }

  /** _get_x for getX() or isX(), _set_x for setX(T) beside its getter; null for no accessor. */
  private static String getPropertyName(Method m, Method[] all) {
    Class[] ex = m.getExceptionTypes();
    for (int i = 0; i < ex.length; i++) {
      if (!RemoteException.class.isAssignableFrom(ex[i]) && !RuntimeException.class.isAssignableFrom(ex[i])) return null;
    }
    String n = m.getName();
    Class[] p = m.getParameterTypes();
    Class r = m.getReturnType();
    if (p.length == 0 && r != void.class && isAccessor(n, "get")) return "_get_" + getAttribute(n.substring(3));
    if (p.length == 0 && r == boolean.class && isAccessor(n, "is")) return "_get_" + getAttribute(n.substring(2));
    if (p.length == 1 && r == void.class && isAccessor(n, "set")) {
      for (int i = 0; i < all.length; i++) {
        String g = all[i].getName();
        if (all[i].getParameterTypes().length == 0 && all[i].getReturnType() == p[0]
            && (g.equals("get" + n.substring(3)) || p[0] == boolean.class && g.equals("is" + n.substring(3)))) {
          return "_set_" + getAttribute(n.substring(3));
        }
      }
    }
    return null;
  }

  private static boolean isAccessor(String name, String prefix) {
    return name.length() > prefix.length() && name.startsWith(prefix) && Character.isUpperCase(name.charAt(prefix.length()));
  }

  /** The property's name: its first letter lower case, unless the second is upper case too. */
  private static String getAttribute(String s) {
    if (s.length() > 1 && Character.isUpperCase(s.charAt(1))) return s;
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  private static String getIdentifier(String name) {
    if (KEYWORDS.indexOf(" " + name.toLowerCase() + " ") >= 0) return "_" + name;
    StringBuilder b = new StringBuilder(name.startsWith("_") ? "J" : "");
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '_' || c < 128 && Character.isLetterOrDigit(c)) b.append(c);
      else b.append('U').append(String.format("%04X", (int) c));
    }
    return b.toString();
  }

  /** The IDL name of a parameter type, its scopes joined by _. */
  private static String getTypeName(Class c) {
    if (c.isArray()) {
      int dims = 0;
      for (; c.isArray(); c = c.getComponentType()) dims++;
      if (c.isPrimitive()) return "org_omg_boxedRMI_seq" + dims + "_" + getTypeName(c);
      if (c == String.class) return "org_omg_boxedRMI_CORBA_seq" + dims + "_WStringValue";
      String n = c.getName();
      int dot = n.lastIndexOf('.');
      return "org_omg_boxedRMI_" + n.substring(0, dot + 1).replace('.', '_') + "seq" + dims + "_" + n.substring(dot + 1).replace("$", "__");
    }
    if (c == boolean.class) return "boolean";
    if (c == char.class) return "wchar";
    if (c == byte.class) return "octet";
    if (c == short.class) return "short";
    if (c == int.class) return "long";
    if (c == long.class) return "long_long";
    if (c == float.class) return "float";
    if (c == double.class) return "double";
    if (c == String.class) return "CORBA_WStringValue";
    if (c == Class.class) return "javax_rmi_CORBA_ClassDesc";
    return c.getName().replace('.', '_').replace("$", "__");
  }
}
