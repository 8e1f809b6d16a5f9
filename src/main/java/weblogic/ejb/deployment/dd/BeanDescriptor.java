package weblogic.ejb.deployment.dd;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Collection;

import weblogic.deployment.descriptors.IllegalValueException;
import weblogic.ejb.internal.MethodInfo;

/**
 * A bean as its jar's descriptors declare it (EJBJarReader reads them): its names, classes and
 * settings, its environment, and what its methods' transaction attributes, isolation levels and
 * permitted roles are.
 */
public abstract class BeanDescriptor {

  String ejbName;
  String jndiName;
  String beanClassName;
  String homeInterfaceName;
  String remoteInterfaceName;
  String callByReference;
  String transactionTimeoutSeconds;
  final CacheDescriptor cache = new CacheDescriptor();
  final Collection environmentEntries = new ArrayList();
  final Collection resourceReferences = new ArrayList();
  final Collection ejbReferences = new ArrayList();
  final MethodInfoTable remoteMethods = new MethodInfoTable();
  final MethodInfoTable homeMethods = new MethodInfoTable();

  public String getEJBName() {
    return ejbName;
  }

  /** The name its home is bound under; the ejb-name when the jar gives none. */
  public String getJNDIName() {
    return jndiName;
  }

  public String getBeanClassName() {
    return beanClassName;
  }

  public String getHomeInterfaceName() {
    return homeInterfaceName;
  }

  public String getRemoteInterfaceName() {
    return remoteInterfaceName;
  }

  /** Whether calls in the server pass arguments by reference: true or false, false by default. */
  public boolean getCallByReference() throws IllegalValueException {
    if (callByReference == null || callByReference.equalsIgnoreCase("false")) return false;
    if (callByReference.equalsIgnoreCase("true")) return true;
    throw new IllegalValueException("enable-call-by-reference must be true or false, not " + callByReference);
  }

  /** Seconds a transaction the container begins for it may last; 30 by default. */
  public int getTransactionTimeoutSeconds() throws IllegalValueException {
    return CacheDescriptor.parse("trans-timeout-seconds", transactionTimeoutSeconds, 30, 0);
  }

  public CacheDescriptor getCacheDescriptor() {
    return cache;
  }

  /** Its env-entries, as weblogic.deployment.EnvironmentBuilder.Entry. */
  public Collection getAllEnvironmentEntries() {
    return environmentEntries;
  }

  /** Its resource-refs, each linked to the name the weblogic-ejb-jar.xml gives, or its own. */
  public Collection getAllResourceReferences() {
    return resourceReferences;
  }

  /** Its ejb-refs, each linked to the JNDI name of the bean it refers to. */
  public Collection getAllEJBReferences() {
    return ejbReferences;
  }

  /** What the descriptors say of the method of the signature, but for the home's own; null for nothing. */
  public MethodInfo getMethodInfo(String signature) {
    return remoteMethods.getMethodInfo(signature);
  }

  /** What the descriptors say of the home's methods (method-intf Home). */
  public MethodInfoTable getHomeInfo() {
    return homeMethods;
  }
}
