package weblogic.ejb.internal;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.common.internal.ThreadStorage;
import weblogic.ejb.utils.StubUtils;
import weblogic.jndi.Environment;
import weblogic.kernel.Kernel;

/**
 * A home's handle: its server's URL and its JNDI name, by which it is looked up again (as the
 * thread's user) wherever the handle went.
 */
final class HomeHandleImpl implements HomeHandle, Serializable {

  private final String url;
  private final String jndiName;
  private transient EJBHome home;

  HomeHandleImpl(EJBHomeImpl h) {
    url = h.getURL();
    jndiName = h.getJNDINameAsString();
    home = (EJBHome) StubUtils.getStubForObject(h);
  }

  public EJBHome getEJBHome() throws RemoteException {
    if (home == null) {
      try {
        home = (EJBHome) context(url).lookup(jndiName);
      } catch (NamingException e) {
        throw new RemoteException("Cannot look up the home " + jndiName + " at " + url, e);
      }
    }
    return home;
  }

  /** The server's naming tree: its own in the server, else over the URL as the thread's user. */
  static Context context(String url) throws NamingException {
    if (Kernel.isServer()) return new InitialContext();
    Environment current = ThreadStorage.current().getEnvironment();
    Environment env = new Environment();
    env.setProviderUrl(url);
    if (current != null && current.getSecurityPrincipal() != null) {
      env.setSecurityPrincipal(current.getSecurityPrincipal());
      env.setSecurityCredentials(current.getSecurityCredentials());
    }
    return env.getInitialContext();
  }
}
