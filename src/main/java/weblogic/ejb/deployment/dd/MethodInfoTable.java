package weblogic.ejb.deployment.dd;

import com.sun.java.util.collections.ArrayList;

import java.util.HashMap;

import weblogic.ejb.internal.MethodInfo;

/**
 * The method elements of a bean's descriptors for one side (the remote interface, or the home),
 * each with what it sets: a transaction attribute, an isolation level or permitted roles. A
 * method element names a method by name and parameter types, by name alone, or "*"; of the
 * elements naming a method, the closest sets its attribute and level, and all give it roles.
 */
public class MethodInfoTable {

  private final java.util.ArrayList methods = new java.util.ArrayList();
  private final HashMap infos = new HashMap();

  static final class Method {
    final String name;
    final String params; // "type,type"; null for any
    short attribute = -1;
    int isolationLevel = -1;
    RoleDescriptor[] roles;

    Method(String name, String params) {
      this.name = name;
      this.params = params;
    }

    /** 2 names the signature with its parameters, 1 by name, 0 is "*"; -1 another method. */
    int closeness(String signature) {
      if (name.equals("*")) return 0;
      if (!signature.startsWith(name + "(")) return -1;
      if (params == null) return 1;
      return signature.equals(name + "(" + params + ")") ? 2 : -1;
    }
  }

  void add(Method m) {
    methods.add(m);
  }

  /** The method's settings, or null when no element names it. */
  public synchronized MethodInfo getMethodInfo(String signature) {
    if (infos.containsKey(signature)) return (MethodInfo) infos.get(signature);
    short attribute = -1;
    int isolation = -1;
    int attributeCloseness = -1;
    int isolationCloseness = -1;
    ArrayList roles = new ArrayList();
    boolean named = false;
    for (int i = 0; i < methods.size(); i++) {
      Method m = (Method) methods.get(i);
      int c = m.closeness(signature);
      if (c < 0) continue;
      named = true;
      if (m.attribute != -1 && c > attributeCloseness) {
        attribute = m.attribute;
        attributeCloseness = c;
      }
      if (m.isolationLevel != -1 && c > isolationCloseness) {
        isolation = m.isolationLevel;
        isolationCloseness = c;
      }
      for (int j = 0; m.roles != null && j < m.roles.length; j++) {
        if (!roles.contains(m.roles[j])) roles.add(m.roles[j]);
      }
    }
    MethodInfo info = named ? new MethodInfo(signature, attribute, isolation, roles) : null;
    infos.put(signature, info);
    return info;
  }
}
