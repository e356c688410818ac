/*
 * Schedules the cloud app recommendation pull as a regular task. It supplies a one-second first
 * delay, a daily interval, its own broadcast action and last-check key, and a job that builds a
 * PullCloudAppRecommendationTask and calls pull. The task is gated on network availability.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;

public class PullCloudAppRecommendationRegularTask extends BaseRegularTask{

    private static final long PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY = 1000L;
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long PULL_CLOUD_APP_RECOMMENDATION_INTERVAL = 86400000L;
    private static final String KEY_LAST_PULL_CLOUD_APP_RECOMMENDATION = "key_last_pull_cloud_app_recommendation";
    private static final String ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION = "com.bellevo.spacemultiaccounts.ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION";

    public PullCloudAppRecommendationRegularTask(Context context) {
        super(context, "pull_cloud_app_recommendation");
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_APP_RECOMMENDATION_INTERVAL;
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION;
    }

    @Override
    public Runnable getJob() {
        // A new task per run re-reads the version and recommendation URLs from
        // CloudSettingConfigManager, so URL changes apply on the next run.
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task=" + getName() + " executing");
                PullCloudAppRecommendationTask pullCloudAppRecommendationTask = new PullCloudAppRecommendationTask(mContext);
                pullCloudAppRecommendationTask.pull();
            }
        };
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY;
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_APP_RECOMMENDATION;
    }

    @Override
    public boolean meetTriggerCondition() {
        // With no network the run condition fails.
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }

}
