package weblogic.time.common;

/**
 * Says when a trigger fires.
 */
public interface Schedulable {
  /**
   * The time (milliseconds since the epoch) of the next firing after the reference time, which is
   * the time of the start for the first firing and the time of the last firing after that; 0 or
   * less for no further firing.
   */
  long schedule(long referenceTime);
}
