/*
 * Holds one time service and one event service for the server's parts, and stops the time
 * service's triggers at shutdown.
 */
package weblogic.t3.srvr;

import weblogic.time.common.TimeServicesDef;
import weblogic.time.common.internal.TimeServices;

/**
 * The services the server offers its parts.
 */
public final class T3Services {

  private final TimeServices time = new TimeServices();
  private final EventServices events = new EventServices();

  public TimeServicesDef time() {
    return time;
  }

  public EventServices events() {
    return events;
  }

  void shutdown() {
    time.shutdown();
  }
}
