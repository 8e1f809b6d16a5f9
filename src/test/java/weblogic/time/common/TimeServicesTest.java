/*
 * Schedules triggers through TimeServices and records, in a Recorder, the time of each call to
 * trigger. The checks cover a repeat's first time, further firings and cancel, and a Schedulable
 * returning 0, which must end its trigger after one firing. Recorder's methods are synchronized on
 * the same object, so trigger's notifyAll wakes awaitCount.
 */
package weblogic.time.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import weblogic.time.common.internal.TimeServices;

public class TimeServicesTest {

  static class Recorder implements Triggerable {
    final Vector times = new Vector();

    public synchronized void trigger(Schedulable s) {
      times.addElement(Long.valueOf(System.currentTimeMillis()));
      notifyAll();
    }

    /**
     * Waits up to 5 seconds in 100 ms slices, then asserts that at least n calls came.
     */
    synchronized void awaitCount(int n) throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      while (times.size() < n && System.currentTimeMillis() < end) wait(100);
      assertTrue("fired " + times.size() + " times", times.size() >= n);
    }
  }

  @Test
  public void aRepeatFiresEveryPeriodUntilCancelled() throws Exception {
    TimeServices time = new TimeServices();
    Recorder r = new Recorder();
    long start = System.currentTimeMillis();
    TimeRepeat every = new TimeRepeat(100);
    // First firing 300 ms after start, then one every 100 ms.
    every.setFirstScheduleTime(start + 300);
    ScheduledTriggerDef t = time.getScheduledTrigger(every, r);
    t.setDaemon(true);
    t.schedule();
    r.awaitCount(3);
    assertTrue(t.cancel());
    long first = ((Long) r.times.elementAt(0)).longValue();
    assertTrue("first at " + (first - start), first - start >= 300);
    int fired = r.times.size();
    // Three periods with no new entry show that cancel stopped the repeat.
    Thread.sleep(300);
    assertEquals(fired, r.times.size());
  }

  @Test
  public void aScheduleOfZeroEndsTheTrigger() throws Exception {
    TimeServices time = new TimeServices();
    Recorder r = new Recorder();
    ScheduledTriggerDef t = time.getScheduledTrigger(new Schedulable() {
      int calls;

      public long schedule(long ref) {
        // The first call asks for a time 50 ms after the reference; every later call returns 0, so
        // exactly one firing is expected.
        return calls++ == 0 ? ref + 50 : 0;
      }
    }, r);
    t.setDaemon(true);
    t.schedule();
    r.awaitCount(1);
    Thread.sleep(300);
    assertEquals(1, r.times.size());
    time.shutdown();
  }
}
