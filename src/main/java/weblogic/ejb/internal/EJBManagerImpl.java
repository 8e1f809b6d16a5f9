/*
 * Each jar named by deployProp is deployed in turn by start, and the deployed list shared by
 * deploy and shutdown records only beans whose home finished deploying. Shutdown relies on that
 * list, so it undeploys only what a start deployed, and a bean that failed at any step is never
 * touched again.
 */
package weblogic.ejb.internal;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.Context;

import weblogic.common.internal.LogOutputStream;
import weblogic.ejb.common.DeploymentException;
import weblogic.ejb.deployment.dd.BeanDescriptor;
import weblogic.ejb.deployment.dd.EJBJarReader;
import weblogic.ejb.deployment.dd.EntityBeanDescriptor;
import weblogic.ejb.utils.StubUtils;
import weblogic.jndi.WLInitialContextFactory;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.StringListProperty;
import weblogic.t3.srvr.T3Srvr;
import weblogic.transaction.utils.TxUtils;
import weblogic.utils.jar.JarFile;

/**
 * Deploys, when the server starts, the bean jars weblogic.ejb.deploy names (paths relative to
 * the server's home): each jar in a class loader of its own, each of its beans' homes set up
 * from the jar's descriptors and bound under the bean's JNDI name as a view of its home
 * interface. A jar or a bean that cannot be deployed is logged and left out. Binds the
 * UserTransaction as javax.transaction.UserTransaction. Undeploys the beans at shutdown.
 */
public final class EJBManagerImpl {

  public static final BooleanProperty deploymentDebugProp = new BooleanProperty(
    "weblogic.debug.ejb.deployment", "Logs the setting up of each bean", false);
  public static final BooleanProperty callsDebugProp = new BooleanProperty(
    "weblogic.debug.ejb.calls", "Logs each call of a bean before and after", false);
  public static final BooleanProperty cacheDebugProp = new BooleanProperty(
    "weblogic.debug.ejb.cache", "Logs each bean the caches passivate", false);
  /**
   * The default is an empty list, so with the property unset start binds the UserTransaction and
   * deploys no jars.
   */
  static final StringListProperty deployProp = new StringListProperty(
    "weblogic.ejb.deploy", "Bean jars deployed at start, separated by commas", new String[0]);

  private static final LogOutputStream log = new LogOutputStream("EJB");
  /**
   * The BeanInfo of each bean whose home.deploy returned, in deployment order; shutdown walks it
   * and then empties it.
   */
  private static final ArrayList deployed = new ArrayList();

  private EJBManagerImpl() {}

  /**
   * The four properties are added to the config before deployProp's value is read.
   */
  public static void start(Config config) throws Exception {
    config.addProperty(deploymentDebugProp);
    config.addProperty(callsDebugProp);
    config.addProperty(cacheDebugProp);
    config.addProperty(deployProp);
    Context root = WLInitialContextFactory.serverRoot();
    // rebind replaces any existing binding of the name instead of failing on it.
    root.rebind("javax.transaction.UserTransaction", TxUtils.getTransactionManager());
    String[] jars = deployProp.getStringListValue();
    for (int i = 0; i < jars.length; i++) {
      File f = new File(jars[i]);
      // A relative entry such as "beans/acct.jar" is resolved against the server's home directory;
      // an absolute one is used as given.
      deploy(f.isAbsolute() ? f : new File(T3Srvr.home(), jars[i]), root);
    }
  }

  /**
   * A failure opening the jar or reading its descriptors skips the whole jar, while a failure of
   * one bean skips just that bean and the loop goes on with the rest.
   */
  private static void deploy(File file, Context root) {
    JarFile jar;
    EJBJarReader dd;
    ClassLoader loader;
    try {
      jar = new JarFile(file);
      dd = new EJBJarReader(jar);
      // One loader serves every bean of the jar, with this class's loader as parent, so bean
      // classes also see the server's classes.
      loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, EJBManagerImpl.class.getClassLoader());
    } catch (Exception e) {
      // The DeploymentException is built only for its message; nothing is thrown, and deploy
      // returns.
      log.error(new DeploymentException("Bean jar " + file + " is not deployed: " + e).getMessage());
      return;
    }
    for (Iterator i = dd.getBeans().iterator(); i.hasNext(); ) {
      BeanDescriptor bd = (BeanDescriptor) i.next();
      BeanInfo bi = new BeanInfo(bd);
      try {
        // Entity beans with container-managed persistence are rejected before any home is made;
        // the catch below logs them.
        if (bd instanceof EntityBeanDescriptor && ((EntityBeanDescriptor) bd).isContainerManaged()) {
          throw new DeploymentException("Container-managed persistence is not supported.", null, bd);
        }
        bi.setSourceJarFile(jar);
        // The home class is loaded through this class's loader, not the jar's, and needs a
        // no-argument constructor.
        EJBHomeImpl home = (EJBHomeImpl) Class.forName(bi.getBeanHomeClassName()).getDeclaredConstructor().newInstance();
        home.setSourceJarFileName(file.getPath());
        home.setup(log, loader, bd, dd.getSecurityRoles());
        // The home's view (a proxy with no EJB object) must be registered as its stub before the
        // rebind, which looks that stub up.
        StubUtils.setStubForObject(home, EJBViewHandler.newProxy(home, null));
        root.rebind(bi.getBeanJNDIName(), StubUtils.getStubForObject(home));
        bi.setBeanHome(home);
        home.deploy();
        bi.setDeployed(true);
        deployed.add(bi);
        log.info("Deployed bean " + bd.getEJBName() + " of " + file.getName() + " as " + bi.getBeanJNDIName());
        if (deploymentDebugProp.getValue()) {
          log.debug("Bean " + bd.getEJBName() + ": class " + bd.getBeanClassName() + ", home " + bd.getHomeInterfaceName()
                    + ", remote " + bd.getRemoteInterfaceName() + ", served by " + bi.getBeanHomeClassName());
        }
      } catch (Throwable t) {
        log.error("Bean " + bd.getEJBName() + " of " + file.getName() + " is not deployed: " + t.getMessage());
      }
    }
  }

  /** Unbinds and undeploys every bean deployed. */
  public static void shutdown() {
    // A bean whose unbind or undeploy fails is logged, yet its stub is still cleared and it is
    // marked undeployed; clearing the list afterwards makes a second call do nothing.
    for (Iterator i = deployed.iterator(); i.hasNext(); ) {
      BeanInfo bi = (BeanInfo) i.next();
      EJBHomeImpl home = (EJBHomeImpl) bi.getBeanHome();
      try {
        WLInitialContextFactory.serverRoot().unbind(bi.getBeanJNDIName());
        home.undeploy();
        log.info("Undeployed bean " + bi.getEJBName());
      } catch (Exception e) {
        log.error("Cannot undeploy bean " + bi.getEJBName(), e);
      }
      StubUtils.setStubForObject(home, null);
      bi.setDeployed(false);
    }
    deployed.clear();
  }
}
