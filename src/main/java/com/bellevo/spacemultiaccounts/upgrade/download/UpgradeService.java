/*
 * Long-running service that, while alive, listens for Wi-Fi connect events and starts an automatic
 * upgrade download at most once per 24 hours. onCreate registers the listener with the
 * KWifiReceiver singleton, and onDestroy removes it. onStartCommand only marks the service as
 * started and returns START_STICKY. The time of the last attempt is kept in UpgradePreference, so
 * the interval holds across process restarts.
 */
package com.bellevo.spacemultiaccounts.upgrade.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bellevo.spacemultiaccounts.upgrade.common.KWifiReceiver;
import com.bellevo.spacemultiaccounts.upgrade.pref.UpgradePreference;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

public class UpgradeService extends Service {

    final public static String TAG = UpgradeService.class.getSimpleName();

    private boolean mIsStarted = false;

    /**
     * In-memory copy of the stored last attempt time; it is reloaded from preferences on each
     * Wi-Fi event, so the stored value is the one that decides.
     */
    private long mLastTryUpdatetTime = 0;

    // 24 hours
    private static final long TRY_UPDATE_TIME_LIMIT = 1000 * 60 * 60 * 24;


    public UpgradeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.LOGD(TAG, "[onCreate] channel: "+ AppUtils.getChannel());
        KWifiReceiver.getInstance().registerListener(mApkDownLoadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.LOGD(TAG, "[onDestroy]");


        KWifiReceiver.getInstance().unRegisterListener(mApkDownLoadListener);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LOGD(TAG, "[onStart]");

        try {
            if (!mIsStarted) {
                mIsStarted = true;
                LogUtils.LOGD(TAG, "[onStart] start UpgradeService");
            }
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "[onStart] error=" + e.getMessage());
        }

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the Wi-Fi listener again.
        return START_STICKY;
    }


    /**
     * WIFI监听 -- 静默下载应用
     */
    private KWifiReceiver.Listener mApkDownLoadListener = new KWifiReceiver.Listener() {

        @Override
        public void onStateChange(int state) {
            switch (state) {
                case KWifiReceiver.KWIFI_STATE_CONNECTED: {
                    LogUtils.LOGD(UpgradeService.TAG, "apk down load : wifi on event..");

                    // Example: with the last attempt at time T, a connect at T + 25 h passes the
                    // check and may start a download, while a connect at T + 23 h is skipped.
                    long currentTime = System.currentTimeMillis();
                    mLastTryUpdatetTime = UpgradePreference.getInstance().getLastStartUpgradeTime();

                    // AUTO PULL APK ONLY WHEN TIME INTERVAL MORE THEN 24 HOURS
                    if (currentTime - mLastTryUpdatetTime > TRY_UPDATE_TIME_LIMIT) {
                        LogUtils.LOGD(UpgradeService.TAG, "auto pull apk will start right now.");
                        mLastTryUpdatetTime = currentTime;

                        // The time is stored before canAutoDownload is checked, so a connect that
                        // passes the interval but is refused still starts a new 24-hour wait.
                        UpgradePreference.getInstance().setLastStartUpgradeTime(mLastTryUpdatetTime);

                        if (AppUtils.canAutoDownload()) {
                            new AutoDownloadTask().start();
                        }
                    } else {
                        LogUtils.LOGD(UpgradeService.TAG, "time interval is short so do not pull apk now.");
                    }
                    break;
                }
            }
        }

    };

}
