package weblogic.time.common;

public interface ScheduledTriggerDef {
  /** Arms the trigger: it fires at the times its Schedulable gives. */
  void schedule() throws TimeTriggerException;
  /** Stops the trigger; returns whether it was armed. */
  boolean cancel();
  /** A daemon trigger does not keep the VM alive. */
  void setDaemon(boolean daemon);
}
