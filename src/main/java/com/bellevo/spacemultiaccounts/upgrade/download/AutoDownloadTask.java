/*
 * A background Thread whose run() does the whole check on that thread. It loads the pulled upgrade
 * setting and compares its version code with the installed one. It then registers a callback with
 * the shared UpgradeDownloader and starts the download with the expected MD5 taken from the popup
 * setting. The callback only logs failures; on completion it posts the notification that opens
 * InstallActivity with the file path.
 */
package com.bellevo.spacemultiaccounts.upgrade.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PopupUpgradeSettings;
import com.bellevo.spacemultiaccounts.upgrade.cloud.UpgradePopupJsonParser;
import com.bellevo.spacemultiaccounts.upgrade.cloud.UpgradingSettings;
import com.bellevo.spacemultiaccounts.upgrade.common.Constants;
import com.bellevo.spacemultiaccounts.upgrade.ui.InstallActivity;
import com.bellevo.spacemultiaccounts.upgrade.ui.NotificationManagerWrapper;
import com.bellevo.spacemultiaccounts.upgrade.util.IoUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.JsonUtil;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Silent download of a newer version, started by UpgradeService on Wi-Fi. Reads the pulled
 * upgrade setting (files/appclone_cloud_upgrade_setting_ml.json); when its verCode is newer than
 * the installed app, downloads apkUrl through UpgradeDownloader and, once the file has passed the
 * MD5 check, posts the upgrade notification whose tap opens InstallActivity's installer.
 * The expected MD5 is the apkMD5 of the pulled popup setting of the same version code (the upgrade
 * setting carries none); without one the downloaded file fails the check.
 */
public class AutoDownloadTask extends Thread {
    private static final String TAG = "AutoDownloadTask";

    public AutoDownloadTask() {
        super(TAG);
    }

    @Override
    public void run() {
        final Context context = AppUtils.getContext();
        final UpgradingSettings settings = readUpgradeSettings(context);
        // Null means the setting file is missing or reading it threw an IOException.
        if (settings == null) {
            LogUtils.LOGD(TAG, "no pulled upgrade setting, exit...");
            return;
        }
        // -1 when the package lookup fails. Example: installed 120 with cloud 121 downloads, while
        // cloud 120 or an empty apkUrl stops here.
        long currentVersion = getAppVersionCode(context);
        if (settings.getVerCode() <= currentVersion || TextUtils.isEmpty(settings.getApkUrl())) {
            LogUtils.LOGD(TAG, "no newer version: cloud " + settings.getVerCode() + ", app " + currentVersion);
            return;
        }
        LogUtils.LOGD(TAG, "download version " + settings.getVerCode() + " from " + settings.getApkUrl());
        UpgradeDownloader downloader = UpgradeDownloader.getInstance(context);
        // The callback is registered before downloadUpgradeApp, so it is in place whenever the
        // downloader reports.
        downloader.registDownloadCallBack(new UpgradeDownloader.DownloadCallBack() {
            @Override
            public void OnNetWorkException() {
                LogUtils.LOGE(TAG, "auto download failed: network error");
            }

            @Override
            public void OnSDCardException() {
                LogUtils.LOGE(TAG, "auto download failed: storage error or bad file");
            }

            @Override
            public void OnDownloadComplete(File apkFile) {
                // settings is captured as final, so the notification shows the version code that
                // was compared above.
                notifyDownloaded(context, apkFile, settings.getVerCode());
            }
        });
        // The MD5 argument may be null when no matching popup setting exists.
        downloader.downloadUpgradeApp(settings.getApkUrl(), getApkMd5(settings.getVerCode()));
    }

    private UpgradingSettings readUpgradeSettings(Context context) {
        File file = new File(context.getFilesDir(), Constants.CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The stream is closed in the inner finally even when parsing throws; an
                // IOException from either path yields null.
                return JsonUtil.parseObject(IoUtils.readFully(in), UpgradingSettings.class);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private long getAppVersionCode(Context context) {
        try {
            // The int versionCode widens to long for the comparison with the cloud value.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private String getApkMd5(long versionCode) {
        PopupUpgradeSettings popup = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        // The MD5 is used only when the popup setting describes the same version. An upgrade
        // setting for 121 with a popup setting for 120 gives null.
        if (popup != null && popup.getVersionCode() == versionCode) {
            return popup.getApkMD5();
        }
        return null;
    }

    private void notifyDownloaded(Context context, File apkFile, long versionCode) {
        Intent intent = new Intent(context, InstallActivity.class);
        intent.setAction(Constants.ACTION_NOTIFICATION_SHOWA_IMPL);
        intent.putExtra("filepath", apkFile.getAbsolutePath());
        // NEW_TASK is needed because the activity is started from the application context, outside
        // any activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later notification reuse the pending
        // intent with the new filepath extra. FLAG_IMMUTABLE keeps the sender from altering the
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.upgrade_notification_title);
        // The version code is passed as the format argument of the notification text resource.
        String text = context.getString(R.string.upgrade_notification_text, versionCode);
        // The title is passed twice, as in the wrapper's parameter order, and both trailing values
        // are 0.
        NotificationManagerWrapper.getInstance().sendNormalNotification(NotificationManagerWrapper.NOTIFICATION_UPGRADE,
                title, title, text, pendingIntent, 0, 0);
        LogUtils.LOGD(TAG, "upgrade notification posted for " + apkFile);
    }
}
