package weblogic.kernel;

import weblogic.common.internal.LogOutputStream;

/**
 * One thread of an execute queue: it runs the queued requests one after another.
 */
public final class ExecuteThread extends Thread {

  private static final LogOutputStream log = new LogOutputStream("Kernel");

  private final ExecuteThreadManager manager;

  ExecuteThread(ExecuteThreadManager manager, String name) {
    super(name);
    this.manager = manager;
    setDaemon(true);
  }

  public void run() {
    ExecuteRequest req;
    while ((req = manager.take()) != null) {
      try {
        req.execute(this);
      } catch (Throwable t) {
        log.error("Exception in execute request " + req, t);
      }
    }
  }
}
