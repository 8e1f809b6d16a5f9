/*
 * Runs queued requests on a fixed set of daemon threads started in the constructor, each looping
 * on take; execute appends a request and wakes one waiting thread, and stop wakes all of them so
 * they end.
 */
package weblogic.kernel;

import java.util.LinkedList;

/**
 * An execute queue and the threads that serve it.
 */
public final class ExecuteThreadManager {

  private final LinkedList queue = new LinkedList();
  private final ExecuteThread[] threads;
  private boolean stopped;

  ExecuteThreadManager(String name, int count) {
    threads = new ExecuteThread[count];
    for (int i = 0; i < count; i++) {
      threads[i] = new ExecuteThread(this, "ExecuteThread-" + i + " (" + name + ")");
      threads[i].start();
    }
  }

  public synchronized void execute(ExecuteRequest req) {
    queue.addLast(req);
    notify();
  }

  public int getThreadCount() {
    return threads.length;
  }

  /** The next request, or null once the queue is stopped. */
  synchronized ExecuteRequest take() {
    while (queue.isEmpty() && !stopped) {
      try {
        wait();
      } catch (InterruptedException e) {
        // An interrupt returns null, which ends that thread's loop.
        return null;
      }
    }
    // Once stopped, requests still queued are never handed out.
    return stopped ? null : (ExecuteRequest) queue.removeFirst();
  }

  synchronized void stop() {
    stopped = true;
    notifyAll();
  }
}
