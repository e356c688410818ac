/*
 * Schedules the cloud feature config pull as a regular task, with a one-second first delay, a
 * daily interval and its own broadcast action and last-check key. Each run builds a new
 * PullCloudFeatureConfigTask and calls pull, and runs only when the network is available.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;

public class PullCloudFeatureConfigRegularTask extends BaseRegularTask{

    private static final long PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY = 1000L;
    /**
     * 86400000 ms is one day.
     */
    private static final long PULL_CLOUD_FEATURE_CONFIG_INTERVAL = 86400000L;
    /**
     * This key differs from the app recommendation task's key, so the two tasks do not share one.
     */
    private static final String KEY_LAST_PULL_CLOUD_FEATURE_CONFIG = "key_last_pull_cloud_feature_config";
    private static final String ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG = "com.bellevo.spacemultiaccounts.ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG";

    public PullCloudFeatureConfigRegularTask(Context context) {
        super(context, "pull_cloud_feature_config");
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_FEATURE_CONFIG_INTERVAL;
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG;
    }

    @Override
    public Runnable getJob() {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task=" + getName() + " executing");
                // The task is built inside the job, so its setup happens when the job runs, not
                // when the job is scheduled.
                PullCloudFeatureConfigTask pullCloudFeatureConfigTask = new PullCloudFeatureConfigTask(mContext);
                pullCloudFeatureConfigTask.pull();
            }
        };
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY;
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_FEATURE_CONFIG;
    }

    @Override
    public boolean meetTriggerCondition() {
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }

}
