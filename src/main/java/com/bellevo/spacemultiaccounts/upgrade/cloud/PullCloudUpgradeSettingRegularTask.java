/*
 * Describes a recurring job, by overriding BaseRegularTask, that refreshes the cloud upgrade
 * setting. Each run builds a new PullCloudUpgradeSettingTask and calls pull(), so the two URLs are
 * reread from CloudSettingConfigManager every time. It asks for a 1000 ms first delay and a
 * 12-hour interval, and it reports its trigger condition as met only when NetWorkConnectUtil sees
 * a network.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;

import java.util.concurrent.TimeUnit;

public class PullCloudUpgradeSettingRegularTask extends BaseRegularTask {

    private static final String ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING =
            "com.bellevo.spacemultiaccounts.ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING";

    private static final String KEY_LAST_PULL_CLOUD_UPGRADE_SETTING =
            "key_last_pull_cloud_upgrade_setting";

    private static final long PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY
            = TimeUnit.SECONDS.toMillis(1);

    /**
     * 12 hours is 43,200,000 ms.
     */
    private static final long PULL_CLOUD_UPGRADE_SETTING_INTERVAL
            = TimeUnit.HOURS.toMillis(12);

    public PullCloudUpgradeSettingRegularTask(Context context) {
        super(context, "pull_cloud_upgrade_setting");
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING;
    }

    @Override
    public Runnable getJob() {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task="
                        + getName() + " executing");
                new PullCloudUpgradeSettingTask(mContext).pull();
            }
        };
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_UPGRADE_SETTING_INTERVAL;
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY;
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_UPGRADE_SETTING;
    }

    @Override
    public boolean meetTriggerCondition() {
        // A reachable network is the only condition; a missing URL or a bad server response is
        // handled by pull() itself.
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }
}
