/*
 * Hands out scheduled triggers that pair a schedule with its work.
 */
package weblogic.time.common;

public interface TimeServicesDef {
  ScheduledTriggerDef getScheduledTrigger(Schedulable sched, Triggerable trig)
    throws TimeTriggerException;
}
