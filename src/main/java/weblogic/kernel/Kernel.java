package weblogic.kernel;

import java.util.Properties;
import java.util.StringTokenizer;

import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.PropertyClient;
import weblogic.t3.services.StringProperty;
import weblogic.t3.services.StringPropertyDef;

/**
 * The server's kernel: its settings, its release version and the execute queue that runs the
 * server's work. In a client JVM it holds the settings given as system properties and an execute
 * queue for the work of its connections.
 */
public final class Kernel {

  static final IntegerProperty threadCountProp = new IntegerProperty(
    "weblogic.system.executeThreadCount",
    "Number of threads of the default execute queue", 15, 1, 1024);

  private static Config config;
  private static boolean server;
  private static ExecuteThreadManager executeThreadManager;

  private Kernel() {}

  /**
   * Makes this JVM a server with the given settings and starts its execute queue.
   */
  public static synchronized void initialize(Config conf) throws ConfigurationException {
    config = conf;
    server = true;
    conf.addProperty(threadCountProp);
    executeThreadManager = new ExecuteThreadManager("default", threadCountProp.getValue());
  }

  /** Stops the execute threads when the server shuts down. */
  public static synchronized void shutdown() {
    if (executeThreadManager != null) executeThreadManager.stop();
    executeThreadManager = null;
  }

  public static boolean isServer() {
    return server;
  }

  public static synchronized Config getConfig() {
    if (config == null) config = new Config(new Properties());
    return config;
  }

  /**
   * A string setting for the caller to declare: a server property in the server, and the
   * system property alone in a client.
   */
  public static StringPropertyDef getStringProperty(String name, String desc, String dflt) {
    return server ? (StringPropertyDef) new StringProperty(name, desc, dflt)
                  : new PropertyClient(name, desc, dflt);
  }

  /** The release, the first word of the build version, e.g. "5.1.0". */
  public static String releaseVersion() {
    return new StringTokenizer(utils.version.BUILD_VERSION).nextToken();
  }

  /** A peer may talk to this JVM when its major and minor release numbers are the same. */
  public static boolean compatible(String version) {
    return majorMinor(version).equals(majorMinor(releaseVersion()));
  }

  private static String majorMinor(String version) {
    int dot = version.indexOf('.');
    int second = dot < 0 ? -1 : version.indexOf('.', dot + 1);
    return second < 0 ? version : version.substring(0, second);
  }

  public static void execute(ExecuteRequest req) {
    getExecuteThreadManager().execute(req);
  }

  /** The default execute queue; a client JVM gets one on first use. */
  public static synchronized ExecuteThreadManager getExecuteThreadManager() {
    if (executeThreadManager == null && !server) {
      executeThreadManager = new ExecuteThreadManager("client", threadCountProp.getValue());
    }
    return executeThreadManager;
  }

  /** Servlet requests run on the default execute queue. */
  public static ExecuteThreadManager getServletExecuteThreadManager() {
    return executeThreadManager;
  }
}
