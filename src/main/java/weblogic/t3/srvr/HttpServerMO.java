package weblogic.t3.srvr;

import weblogic.common.managedobject.internal.LogManagedObject;

/**
 * The management view of the HTTP server: its access log.
 */
public final class HttpServerMO {

  private static final HttpServerMO theOne = new HttpServerMO();

  private final LogManagedObject log = new LogManagedObject("HTTP access log");

  public static HttpServerMO getHttpServerMO() {
    return theOne;
  }

  public LogManagedObject getLog() {
    return log;
  }
}
