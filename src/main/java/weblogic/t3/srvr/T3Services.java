package weblogic.t3.srvr;

import weblogic.time.common.TimeServicesDef;
import weblogic.time.common.internal.TimeServices;

/**
 * The services the server offers its parts.
 */
public final class T3Services {

  private final TimeServices time = new TimeServices();

  public TimeServicesDef time() {
    return time;
  }

  void shutdown() {
    time.shutdown();
  }
}
