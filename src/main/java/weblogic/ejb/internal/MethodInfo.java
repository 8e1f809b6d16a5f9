package weblogic.ejb.internal;

import com.sun.java.util.collections.Collection;

import java.lang.reflect.Method;

/**
 * What the descriptors say of a method, by its signature ("name(java.lang.String,int[])"): its
 * transaction attribute (0 NotSupported, 1 Required, 2 Supports, 3 RequiresNew, 4 Mandatory,
 * 5 Never; -1 unset), its isolation level (a java.sql.Connection level; -1 unset) and the roles
 * permitted to call it (none: anybody).
 */
public class MethodInfo {

  private final String signature;
  private final short transactionAttribute;
  private final int txIsolationLevel;
  private final Collection roles;

  public MethodInfo(String signature) {
    this(signature, (short) -1, -1, null);
  }

  public MethodInfo(String signature, short transactionAttribute, int txIsolationLevel, Collection roles) {
    this.signature = signature;
    this.transactionAttribute = transactionAttribute;
    this.txIsolationLevel = txIsolationLevel;
    this.roles = roles;
  }

  /** The signature of a method of an interface, with its parameter types as Java spells them. */
  static String signatureOf(Method m) {
    StringBuilder b = new StringBuilder(m.getName()).append('(');
    Class[] p = m.getParameterTypes();
    for (int i = 0; i < p.length; i++) b.append(i == 0 ? "" : ",").append(p[i].getCanonicalName());
    return b.append(')').toString();
  }

  public String getMethodName() {
    return signature.substring(0, signature.indexOf('('));
  }

  public short getTransactionAttribute() {
    return transactionAttribute;
  }

  public int getTxIsolationLevel() {
    return txIsolationLevel;
  }

  /** The RoleDescriptors of the roles permitted; null or empty when anybody is. */
  public Collection getAllRoleDescriptors() {
    return roles;
  }
}
