package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.bellevo.spacemultiaccounts.upgrade.pref.TriggerTaskPreferenceManager;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the regular cloud pulls (feature config, app recommendation, upgrade setting, upgrade popup
 * setting) on a worker thread: each task is checked first after its getDelayForFirstTime, then
 * every getInterval. A due task whose meetTriggerCondition holds runs its job and records the time
 * under its getLastCheckTimeKey; a due task whose condition fails (no network) is flagged on the
 * network trigger, and the next connectivity change runs it.
 */
public class ScheduleTask {
    private static final String TAG = "ScheduleTask";
    private static final String NET_CONNECTION_TRIGGER_NAME = "net_connection_trigger";

    private static ScheduleTask sInstance;

    private Context mContext;
    private Handler mHandler;
    private NetConnectionTimingTrigger mNetConnectionTrigger;
    private final List<IRegularTask> mTasks = new ArrayList<>();
    private boolean mStarted = false;

    private ScheduleTask() {
    }

    public static synchronized ScheduleTask getInstance() {
        if (sInstance == null) {
            sInstance = new ScheduleTask();
        }
        return sInstance;
    }

    /**
     * Registers the tasks and starts the schedule; later calls do nothing.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mContext = AppUtils.getContext();
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());

        mNetConnectionTrigger = new NetConnectionTimingTrigger(mContext, NET_CONNECTION_TRIGGER_NAME);
        mTasks.add(new PullCloudFeatureConfigRegularTask(mContext));
        mTasks.add(new PullCloudAppRecommendationRegularTask(mContext));
        mTasks.add(new PullCloudUpgradeSettingRegularTask(mContext));
        mTasks.add(new PullCloudUpgradePopupWindowRegularTask(mContext));
        for (IRegularTask task : mTasks) {
            mNetConnectionTrigger.registerTask(task);
        }
        mNetConnectionTrigger.setOnTimingTriggerListener(new BaseTimingTrigger.OnTimingTriggerListener() {
            @Override
            public void onTrigger(final String trigger, final List<String> actionList) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runFlaggedTasks(trigger, actionList);
                    }
                });
            }
        });
        mNetConnectionTrigger.startListener();

        for (IRegularTask task : mTasks) {
            LogUtils.LOGD(TAG, "schedule task=" + task.getName() + " first in " + task.getDelayForFirstTime() + " ms");
            mHandler.postDelayed(new RegularCheck(task), task.getDelayForFirstTime());
        }
    }

    private TriggerTaskPreferenceManager getPreferences() {
        return TriggerTaskPreferenceManager.getInstance(mContext);
    }

    /**
     * Runs the job now when its condition holds; otherwise flags it for the task's trigger.
     */
    private void execute(IRegularTask task) {
        BaseTimingTrigger trigger = task.getTimingTrigger();
        if (!task.meetTriggerCondition()) {
            LogUtils.LOGD(TAG, "task=" + task.getName() + " condition not met, wait for trigger");
            if (trigger != null) {
                trigger.setNeedExecuteWhenTrigger(task.getAction(), true);
            }
            return;
        }
        if (trigger != null && trigger.isNeedExecuteWhenTrigger(task.getAction())) {
            trigger.setNeedExecuteWhenTrigger(task.getAction(), false);
        }
        getPreferences().putLong(task.getLastCheckTimeKey(), System.currentTimeMillis());
        getPreferences().commit();
        task.getJob().run();
    }

    private void runFlaggedTasks(String trigger, List<String> actionList) {
        if (actionList == null) {
            return;
        }
        LogUtils.LOGD(TAG, "trigger=" + trigger + " fired");
        for (IRegularTask task : mTasks) {
            BaseTimingTrigger timingTrigger = task.getTimingTrigger();
            if (actionList.contains(task.getAction()) && timingTrigger != null
                    && timingTrigger.isNeedExecuteWhenTrigger(task.getAction())) {
                execute(task);
            }
        }
    }

    /**
     * One task's periodic check: runs the task when its interval since the last recorded run has
     * passed, and checks again when the next interval ends.
     */
    private class RegularCheck implements Runnable {
        private final IRegularTask mTask;

        RegularCheck(IRegularTask task) {
            mTask = task;
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long last = getPreferences().getLong(mTask.getLastCheckTimeKey(), 0L);
            long elapsed = now - last;
            if (last > 0 && elapsed >= 0 && elapsed < mTask.getInterval()) {
                LogUtils.LOGD(TAG, "task=" + mTask.getName() + " interval not passed");
                mHandler.postDelayed(this, mTask.getInterval() - elapsed);
                return;
            }
            execute(mTask);
            mHandler.postDelayed(this, mTask.getInterval());
        }
    }
}
