package weblogic.jndi;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import weblogic.common.internal.ThreadStorage;
import weblogic.jndi.toolkit.TransientNamingStore;
import weblogic.kernel.Kernel;
import weblogic.rjvm.ConnectionManager;
import weblogic.rmi.extensions.InitialReferenceConstants;
import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.BasicRemoteRef;
import weblogic.rmi.internal.OIDManager;
import weblogic.rmi.internal.ProxyStub;

/**
 * The initial contexts of the server's naming tree. In the server, with no provider URL, it is
 * the tree itself. Elsewhere, or with a provider URL (t3://host:port, http://host:port, or
 * host:port for the default protocol; t3://localhost:7001 when none is given), it is the tree's
 * root exported by the server at that address, called over a connection as the environment's
 * user; the calls of the thread that asked carry that user from then on.
 */
public class WLInitialContextFactory implements InitialContextFactory {

  private static Context root;

  /**
   * The server's naming tree, exported under its known id; also the default initial context of
   * the server's own code (java.naming.factory.initial, unless it is set).
   */
  public static synchronized Context serverRoot() throws NamingException {
    if (root == null) {
      root = new TransientNamingStore().getContext(null);
      OIDManager.getOIDManager().export(root, InitialReferenceConstants.NAMING_SERVICE);
      if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WLInitialContextFactory.class.getName());
      }
    }
    return root;
  }

  public Context getInitialContext(Hashtable env) throws NamingException {
    Environment e = new Environment(env);
    String url = e.getProviderUrl();
    if (url == null && Kernel.isServer()) return serverRoot();
    if (url == null) url = "t3://localhost:7001";
    String protocol = null;
    int i = url.indexOf("://");
    if (i >= 0) {
      protocol = url.substring(0, i);
      url = url.substring(i + 3);
    }
    url = url.split("[,/]")[0];
    int colon = url.lastIndexOf(':');
    Context ctx;
    Environment caller = ThreadStorage.current().getEnvironment();
    ThreadStorage.current().setEnvironment(e); // an SSL connection takes its settings from it
    try {
      ConnectionManager cm = ConnectionManager.connect(protocol, colon < 0 ? url : url.substring(0, colon),
        colon < 0 ? 7001 : Integer.parseInt(url.substring(colon + 1)));
      ProxyStub stub = new ProxyStub(new Class[] {Context.class});
      Stub.setRemoteObjectReference(stub, new BasicRemoteRef(cm.getPeer(), InitialReferenceConstants.NAMING_SERVICE));
      ctx = (Context) stub.newProxy();
      ctx.getNameInNamespace();
    } catch (NumberFormatException x) {
      ThreadStorage.current().setEnvironment(caller);
      throw new ConfigurationException("Bad port in the provider URL " + e.getProviderUrl());
    } catch (SecurityException x) {
      ThreadStorage.current().setEnvironment(caller);
      AuthenticationException ae = new AuthenticationException(x.getMessage());
      ae.setRootCause(x);
      throw ae;
    } catch (IOException x) {
      ThreadStorage.current().setEnvironment(caller);
      CommunicationException ce = new CommunicationException("Cannot reach " + e.getProviderUrl() + ": " + x);
      ce.setRootCause(x);
      throw ce;
    }
    return ctx;
  }
}
