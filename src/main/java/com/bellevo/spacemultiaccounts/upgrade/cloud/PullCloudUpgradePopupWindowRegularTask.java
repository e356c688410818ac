/*
 * Schedules a recurring fetch of the cloud upgrade popup window setting by overriding
 * BaseRegularTask. The job builds a new PullUpgradePopupSettingTask on each run and calls pull()
 * on it. The task asks for a 1500 ms first delay, a 12-hour interval and an available network
 * before running. Its action string and preference key differ from those of
 * PullCloudUpgradeSettingRegularTask.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;

import java.util.concurrent.TimeUnit;

/**
 * Defines the regular task to pull cloud upgrade popup window setting.
 */
public class PullCloudUpgradePopupWindowRegularTask extends BaseRegularTask {

    private static final String ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON =
            "com.bellevo.spacemultiaccounts.ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON";

    private static final String KEY_LAST_PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING =
            "key_last_pull_cloud_upgrade_popup_window_setting";

    /**
     * MILLISECONDS.toMillis returns its argument unchanged, so this is 1500 ms, 500 ms later than
     * the upgrade setting task's 1000 ms first delay.
     */
    private static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY
            = TimeUnit.MILLISECONDS.toMillis(1500);

    /**
     * 12 hours is 43,200,000 ms.
     */
    private static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL
            = TimeUnit.HOURS.toMillis(12);

    public PullCloudUpgradePopupWindowRegularTask(Context context) {
        super(context, "pull_cloud_upgrade_popup_window_setting");
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON;
    }

    @Override
    public Runnable getJob() {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task="
                        + getName() + " executing");
                // A new instance is built on every run instead of being kept in a field.
                new PullUpgradePopupSettingTask(mContext).pull();
            }
        };
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL;
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY;
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING;
    }

    @Override
    public boolean meetTriggerCondition() {
        // This checks only that some network is up, not that the server answers; a failed fetch is
        // handled inside pull().
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }
}
