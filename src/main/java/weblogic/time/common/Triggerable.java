package weblogic.time.common;

/**
 * The work a scheduled trigger does when it fires.
 */
public interface Triggerable {
  void trigger(Schedulable sched);
}
