package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A naming environment: where the naming tree is (the provider URL; none for the server's own
 * tree in the server), the user and credentials its calls carry, and the initial context it
 * gives.
 */
public class Environment {

  private final Hashtable env;

  public Environment() {
    this(new Hashtable());
  }

  public Environment(Hashtable env) {
    this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
  }

  public void setProviderUrl(String url) {
    env.put(Context.PROVIDER_URL, url);
  }

  public String getProviderUrl() {
    return (String) env.get(Context.PROVIDER_URL);
  }

  public void setSecurityPrincipal(String user) {
    env.put(Context.SECURITY_PRINCIPAL, user);
  }

  public String getSecurityPrincipal() {
    return (String) env.get(Context.SECURITY_PRINCIPAL);
  }

  public void setSecurityCredentials(Object credentials) {
    env.put(Context.SECURITY_CREDENTIALS, credentials);
  }

  public Object getSecurityCredentials() {
    return env.get(Context.SECURITY_CREDENTIALS);
  }

  /** Whether bindings are copied to the other servers of a cluster. */
  public void setReplicateBindings(boolean replicate) {
    env.put("weblogic.jndi.replicateBindings", String.valueOf(replicate));
  }

  /** Whether binding a name creates the contexts on its way; the server's tree always does. */
  public void setCreateIntermediateContexts(boolean create) {
    env.put("weblogic.jndi.createIntermediateContexts", String.valueOf(create));
  }

  public Context getInitialContext() throws NamingException {
    Hashtable h = (Hashtable) env.clone();
    h.put(Context.INITIAL_CONTEXT_FACTORY, WLInitialContextFactory.class.getName());
    return new InitialContext(h);
  }

  public byte[][] getSSLRootCAFingerprints() {
    return null;
  }

  public String getSSLServerName() {
    return null;
  }

  public Object getSSLClientCertificate() {
    return null;
  }
}
