package weblogic.time.common;

/**
 * Fires every period: first at the first schedule time if one is set, else one period from the
 * start.
 */
public class TimeRepeat implements Schedulable {

  private final long period;
  private long first;

  public TimeRepeat(long periodMillis) {
    period = periodMillis;
  }

  public void setFirstScheduleTime(long time) {
    first = time;
  }

  public synchronized long schedule(long referenceTime) {
    if (first > 0) {
      long t = first;
      first = 0;
      return t;
    }
    return referenceTime + period;
  }
}
