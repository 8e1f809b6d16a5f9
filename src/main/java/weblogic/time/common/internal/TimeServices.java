/*
 * Gives each trigger its own Timer thread, made on its first schedule(). A firing runs the
 * Triggerable, logs what it throws, then asks the Schedulable for the next time reckoned from that
 * firing's planned time, not the actual one. Armed triggers are kept in a shared list so
 * shutdown() can cancel them, after which schedule() refuses new ones.
 */
package weblogic.time.common.internal;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import weblogic.common.internal.LogOutputStream;
import weblogic.time.common.Schedulable;
import weblogic.time.common.ScheduledTriggerDef;
import weblogic.time.common.TimeServicesDef;
import weblogic.time.common.TimeTriggerException;
import weblogic.time.common.Triggerable;

/**
 * The server's time services: scheduled triggers, each on a timer thread of its own.
 */
public final class TimeServices implements TimeServicesDef {

  private static final LogOutputStream log = new LogOutputStream("TimeServices");

  private final Vector triggers = new Vector();
  private boolean stopped;

  public ScheduledTriggerDef getScheduledTrigger(Schedulable sched, Triggerable trig) {
    return new Trigger(sched, trig);
  }

  /** Cancels every trigger, when the server shuts down. */
  public void shutdown() {
    synchronized (triggers) {
      stopped = true;
    }
    while (!triggers.isEmpty()) ((Trigger) triggers.firstElement()).cancel();
  }

  private final class Trigger implements ScheduledTriggerDef {
    private final Schedulable sched;
    private final Triggerable trig;
    private boolean daemon;
    private Timer timer;

    Trigger(Schedulable sched, Triggerable trig) {
      this.sched = sched;
      this.trig = trig;
    }

    public void setDaemon(boolean daemon) {
      this.daemon = daemon;
    }

    public synchronized void schedule() {
      synchronized (triggers) {
        if (stopped) throw new TimeTriggerException("Time services are shut down");
        triggers.addElement(this);
      }
      // A cancelled trigger gets a new timer here, since cancel nulls the old one.
      if (timer == null) timer = new Timer("ScheduledTrigger " + trig.getClass().getName(), daemon);
      arm(System.currentTimeMillis());
    }

    private synchronized void arm(final long reference) {
      final long next = sched.schedule(reference);
      // Stops rescheduling once cancel has nulled the timer, e.g. after a firing that ran as a
      // cancel came in.
      if (timer == null) return;
      // 0 or less means no further firing: the trigger cancels itself, which ends its timer
      // thread.
      if (next <= 0) {
        cancel();
        return;
      }
      timer.schedule(new TimerTask() {
        public void run() {
          try {
            trig.trigger(sched);
          } catch (Throwable t) {
            log.error("Exception in trigger " + trig, t);
          }
          arm(next);
        }
      }, new Date(next));
    }

    public synchronized boolean cancel() {
      triggers.removeElement(this);
      if (timer == null) return false;
      timer.cancel();
      timer = null;
      return true;
    }
  }
}
