package weblogic.t3.srvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.Principal;
import java.util.Properties;

import weblogic.cluster.ClusterMain;
import weblogic.common.LicenseException;
import weblogic.common.internal.LogOutputStream;
import weblogic.ejb.internal.EJBManagerImpl;
import weblogic.jdbc.common.internal.ConnectionPoolManager;
import weblogic.jdbc20.rmi.internal.RemoteJDBC;
import weblogic.jms.server.JMSManager;
import weblogic.jndi.WLInitialContextFactory;
import weblogic.kernel.Kernel;
import weblogic.security.SSL.HostnameVerification;
import weblogic.security.acl.Realm;
import weblogic.security.net.ConnectionFilterImpl;
import weblogic.socket.JVMSocketManager;
import weblogic.socket.SocketMuxer;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.Config;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.StringProperty;

/**
 * The server. main starts its parts in order and returns; waitForDeath then blocks until a
 * shutdown asked by the system user has stopped them.
 */
public final class T3Srvr {

  private static final String SYSTEM_USER = "system";

  static final StringProperty nameProp = new StringProperty(
    "weblogic.system.name", "Name of this server", "myserver");

  public static final BooleanProperty enableReverseDNSProp = new BooleanProperty(
    "weblogic.system.enableReverseDNSLookups", "Looks up the host names of client addresses", false);

  static final IntegerProperty adminPortProp = new IntegerProperty(
    "weblogic.system.AdministrationPort", "The SSL port of administration connections; 0 for none", 0, 0, 65535);

  private static T3Srvr theServer;

  private final LogOutputStream log = new LogOutputStream("Server");
  private final Config config;
  private final T3Services services = new T3Services();
  private boolean dead;
  private ListenThread listener;
  private SSLListenThread sslListener;
  private SSLListenThread adminListener;
  private HttpServer httpServer;

  private T3Srvr(Config config) {
    this.config = config;
  }

  /**
   * Starts the server from the settings in home()/weblogic.properties and returns once it is up.
   */
  public static void main(String[] args, String dblog, String dbOptions) throws Exception {
    Properties settings = new Properties();
    File file = new File(home(), "weblogic.properties");
    if (file.isFile()) {
      InputStream in = new FileInputStream(file);
      try {
        settings.load(in);
      } finally {
        in.close();
      }
    }
    T3Srvr srvr = new T3Srvr(new Config(settings));
    theServer = srvr;
    srvr.start(file);
  }

  private void start(File settings) throws Exception {
    log.info("Starting the application server " + Kernel.releaseVersion() + " in " + home());
    if (!settings.isFile()) log.warning("No settings file " + settings + "; using the defaults");
    config.addProperty(nameProp);
    Kernel.initialize(config);
    config.addProperty(enableReverseDNSProp);
    JVMSocketManager.declareProperties(config);
    ListenThread.declareProperties(config);
    SSLListenThread.declareProperties(config);
    HostnameVerification.declareProperties(config);
    config.addProperty(adminPortProp);
    HttpServer.declareProperties(config);
    SocketMuxer.declareProperties(config);
    ClusterMain.declareProperties(config);
    SocketMuxer.getMuxer();
    log.info("Realm '" + Realm.getRealm("weblogic").getName() + "' is ready");
    WLInitialContextFactory.serverRoot();
    if (ConnectionFilterImpl.filterEnabled()) {
      log.info("Connection filter " + ConnectionFilterImpl.getFilter().getClass().getName() + " is in force");
    }
    ConnectionPoolManager.createPools(config);
    RemoteJDBC.bindPoolDriver();
    EJBManagerImpl.start(config);
    ThreadGroup listeners = new ThreadGroup("Listeners");
    listener = new ListenThread(listeners, "ListenThread");
    listener.bind();
    sslListener = newSSLListener(listeners, 0);
    if (getAdministrationPort() != 0) adminListener = newSSLListener(listeners, getAdministrationPort());
    ClusterMain.initialize(serverName(), null, listener.getPort(), null, log,
      ClusterMain.clusterEnableProp.getValue() ? ClusterMain.clusterNameProp.getValue() : null, null);
    httpServer = new HttpServer(config);
    JMSManager.start(config, new File(home(), serverName()));
    listener.start();
    if (sslListener != null) sslListener.start();
    if (adminListener != null) adminListener.start();
    ClusterMain.start();
    log.info("Server " + serverName() + " started");
  }

  /**
   * The SSL listener (port 0) or the administration listener, bound; null when SSL is disabled
   * or not licensed.
   */
  private SSLListenThread newSSLListener(ThreadGroup listeners, int port) throws IOException {
    SSLListenThread l;
    try {
      l = new SSLListenThread(listeners, port);
    } catch (SocketException disabled) {
      return null;
    } catch (LicenseException e) {
      log.error("The " + (port == 0 ? "SSL" : "administration") + " listener is not started: " + e.getMessage());
      return null;
    }
    l.bind();
    return l;
  }

  public static T3Srvr getT3Srvr() {
    return theServer;
  }

  /** The server's home directory: weblogic.system.home, or the working directory. */
  public static String home() {
    return System.getProperty("weblogic.system.home", System.getProperty("user.dir"));
  }

  public String serverName() {
    return nameProp.getValue();
  }

  /** The name of the server's cluster; null when it is in none. */
  public String clusterName() {
    return ClusterMain.inCluster() ? ClusterMain.getName() : null;
  }

  /** The administration port of the settings; 0 for none. */
  public int getAdministrationPort() {
    return adminPortProp.getValue();
  }

  public ListenThread getListener() {
    return listener;
  }

  /** The SSL listener; null when there is none. */
  public ListenThread getSSLListener() {
    return sslListener;
  }

  public HttpServer httpServer() {
    return httpServer;
  }

  public boolean enableReverseDNS() {
    return enableReverseDNSProp.getValue();
  }

  public String getSystemUser() {
    return SYSTEM_USER;
  }

  public T3Services getT3Services() {
    return services;
  }

  /** Blocks until the server has shut down. */
  public synchronized void waitForDeath() {
    while (!dead) {
      try {
        wait();
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * Shuts the server down on behalf of the user, who must be the realm's system user; any other
   * gets a SecurityException.
   */
  public void requestShutdown(Principal user) {
    if (user == null || !user.getName().equals(SYSTEM_USER)
        || Realm.getRealm("weblogic").getUser(SYSTEM_USER) == null) {
      String who = user == null ? "an unknown user" : user.getName();
      log.security("Shutdown requested by " + who + " refused");
      throw new SecurityException("Shutdown refused: " + who + " is not the system user");
    }
    log.info("Shutdown requested by " + user.getName());
    ClusterMain.leaveCluster("the server shuts down");
    listener.shutdown();
    if (sslListener != null) sslListener.shutdown();
    if (adminListener != null) adminListener.shutdown();
    httpServer.shutdown();
    EJBManagerImpl.shutdown();
    ConnectionPoolManager.shutdown();
    services.shutdown();
    Kernel.shutdown();
    log.info("Server " + serverName() + " shut down");
    synchronized (this) {
      dead = true;
      notifyAll();
    }
  }

  /** The name a licence entry is looked up under is the part's name and this suffix. */
  public static String logSuffix() {
    return "";
  }

  /** The time a licence is checked at. */
  public static long logVal() {
    return System.currentTimeMillis();
  }
}
