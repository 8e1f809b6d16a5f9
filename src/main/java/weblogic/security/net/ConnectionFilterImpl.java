package weblogic.security.net;

import weblogic.kernel.Kernel;

/**
 * The connection filter of the server, named by the setting weblogic.security.net.connectionFilter.
 */
public final class ConnectionFilterImpl {

  public static final String FILTER_PROP = "weblogic.security.net.connectionFilter";

  private static ConnectionFilter filter;
  private static boolean loaded;

  private ConnectionFilterImpl() {}

  public static boolean filterEnabled() {
    return getFilter() != null;
  }

  /** The configured filter, made on first use; null when none is configured. */
  public static synchronized ConnectionFilter getFilter() {
    if (!loaded) {
      String name = Kernel.getConfig().getValue(FILTER_PROP);
      if (name != null) {
        try {
          filter = (ConnectionFilter) Class.forName(name.trim()).newInstance();
        } catch (Exception e) {
          throw new IllegalArgumentException("Cannot make the connection filter " + name + ": " + e, e);
        }
      }
      loaded = true;
    }
    return filter;
  }
}
