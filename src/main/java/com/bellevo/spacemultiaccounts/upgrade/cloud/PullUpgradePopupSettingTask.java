package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.upgrade.common.Constants;
import com.bellevo.spacemultiaccounts.upgrade.pref.CommonPreferencesManager;
import com.bellevo.spacemultiaccounts.upgrade.pref.UpgradePreference;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pull cloud upgrade popup setting file to local (data/data/pkg/files), read by
 * UpgradePopupJsonParser. Like PullCloudUpgradeSettingTask: the popup version file is pulled and
 * checked first (PopupVersionJsonParser), the popup setting only when that version changed.
 */
public class PullUpgradePopupSettingTask {

    private static final String TAG = "PullUpgradePopupSettingTask";

    private Context mContext;
    private String versionUrl = null;
    private String popupUrl = null;

    public PullUpgradePopupSettingTask(Context context) {
        mContext = context;
        versionUrl = CloudSettingConfigManager.getInstance().getCloudPopupSettingVersionUrl();
        popupUrl = CloudSettingConfigManager.getInstance().getCloudUpgradePopupSettingUrl();
    }

    /**
     * Network I/O on the calling thread. Errors are only logged.
     */
    public void pull() {
        LogUtils.LOGD(TAG, "start do the pull cloud upgrade popup setting task.");
        try {
            if (!isVersionChanged()) {
                return;
            }
            if (TextUtils.isEmpty(popupUrl)) {
                LogUtils.LOGD(TAG, "popup setting URL is null, exit...");
                return;
            }
            UpgradePreference preference = UpgradePreference.getInstance();
            long[] stamps = fetch(popupUrl, Constants.CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME,
                    preference.getLastPopupServerModifyTime(), preference.getLastPopupServerContentLength());
            if (stamps != null) {
                preference.setLastPopupServerModifyTime(stamps[0]);
                preference.setLastPopupServerContentLength(stamps[1]);
                LogUtils.LOGD(TAG, "pull the cloud upgrade popup setting task done.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls the popup version file when its server stamps changed, then asks
     * PopupVersionJsonParser whether the popup setting version moved. False for a missing URL, a
     * non-200 answer or an I/O error.
     */
    private boolean isVersionChanged() {
        if (TextUtils.isEmpty(versionUrl)) {
            LogUtils.LOGD(TAG, "popup version URL is null, exit...");
            return false;
        }
        try {
            CommonPreferencesManager preferences = CommonPreferencesManager.getInstance();
            long[] stamps = fetch(versionUrl, Constants.CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME,
                    preferences.getLastCheckPopupVersionModifyTime(), preferences.getLastCheckPopupVersionFileLength());
            if (stamps == null) {
                return false;
            }
            preferences.setLastCheckPopupVersionModifyTime(stamps[0]);
            preferences.setLastCheckPopupVersionFileLength(stamps[1]);
            LogUtils.LOGD(TAG, "pull the cloud popup setting version task done.");
            if (PopupVersionJsonParser.getInstance().isUpgradeSettingVersionChanged()) {
                return true;
            }
            LogUtils.LOGD(TAG, "upgrade popup setting not changed, exit...");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches urlString and, when the server's stamps (modify time, length) differ from the last
     * ones given, saves the body as files/fileName. Returns the server's stamps {modify time,
     * length}, or null on a non-200 answer or a failed save.
     */
    private long[] fetch(String urlString, String fileName, long lastModifiedTime, long lastContentLength)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtils.LOGD(TAG, "failed to pull " + fileName + ", code=" + code);
                return null;
            }
            long currentModifiedTime = connection.getLastModified();
            long currentContentLength = connection.getContentLength();
            if (currentModifiedTime == 0) {
                currentModifiedTime = System.currentTimeMillis(); // in case the file doesn't have modified time
            }
            if (currentContentLength != lastContentLength || currentModifiedTime != lastModifiedTime) {
                InputStream inputStream = connection.getInputStream();
                boolean saved = saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), fileName, inputStream, currentContentLength);
                inputStream.close();
                if (!saved) {
                    return null;
                }
            }
            return new long[]{currentModifiedTime, currentContentLength};
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the stream into dirPath/fileName.tmp and renames that over dirPath/fileName once it
     * is whole, so a broken download keeps the earlier file; returns whether it did. contentLength
     * only feeds the progress log (-1 when the server sent none).
     */
    private boolean saveFileFromInput(String dirPath, String fileName, InputStream inputStream, long contentLength) {
        int lastPer = -1;
        long current = 0;
        OutputStream outputStream = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName + ".tmp");
            outputStream = new FileOutputStream(file);
            int len;
            byte[] data = new byte[1024];
            while ((len = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, len);
                current += len;
                if (contentLength > 0) {
                    int pro = (int) (current * 100 / contentLength);
                    if (pro % 5 == 0 && pro > lastPer) {
                        lastPer = pro;
                        LogUtils.LOGD(TAG, "[PullUpgradePopupSettingTask::download json] => " + pro + "%");
                    }
                }
            }
            outputStream.flush();
            LogUtils.LOGD(TAG, "[PullUpgradePopupSettingTask::download json] => 100%");
            outputStream.close();
            return file.renameTo(new File(dir, fileName));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
