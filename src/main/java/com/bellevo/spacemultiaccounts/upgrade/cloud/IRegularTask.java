/*
 * Describes a job run on a schedule: its broadcast action, job, first delay, interval, run
 * condition, last-check key and timing trigger.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

public interface IRegularTask {

    String getAction();
    Runnable getJob();
    long getDelayForFirstTime();
    String getName();
    String getLastCheckTimeKey();
    boolean meetTriggerCondition();
    long getInterval();
    void setTimingTrigger(BaseTimingTrigger timingTrigger);
    BaseTimingTrigger getTimingTrigger();

}
