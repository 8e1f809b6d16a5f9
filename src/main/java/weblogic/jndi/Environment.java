package weblogic.jndi;

import java.io.InputStream;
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

  /** The SHA-1 fingerprints of the root CAs whose server certificates an SSL connection takes. */
  public void setSSLRootCAFingerprints(byte[][] fingerprints) {
    env.put("weblogic.security.SSL.rootCAFingerprints", fingerprints);
  }

  public byte[][] getSSLRootCAFingerprints() {
    return (byte[][]) env.get("weblogic.security.SSL.rootCAFingerprints");
  }

  /** The name (as in "CN=host,O=Org") the server's certificate must be issued to. */
  public void setSSLServerName(String name) {
    env.put("weblogic.security.SSL.serverName", name);
  }

  public String getSSLServerName() {
    return (String) env.get("weblogic.security.SSL.serverName");
  }

  /**
   * The client's certificate for SSL connections: the private key, the certificate and the
   * certificates of its issuers, each a stream of DER, read once.
   */
  public void setSSLClientCertificate(InputStream[] certificate) {
    env.put("weblogic.security.SSL.clientCertificate", certificate);
  }

  public Object getSSLClientCertificate() {
    return env.get("weblogic.security.SSL.clientCertificate");
  }
}
