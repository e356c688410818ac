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
import java.net.MalformedURLException;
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
            HttpURLConnection connection = open(popupUrl);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                long lastModifiedTime = UpgradePreference.getInstance().getLastPopupServerModifyTime();
                long lastContentLength = UpgradePreference.getInstance().getLastPopupServerContentLength();
                long currentModifiedTime = connection.getLastModified();
                long currentContentLength = connection.getContentLength();
                if (currentModifiedTime == 0) {
                    currentModifiedTime = System.currentTimeMillis(); // in case the file doesn't have modified time
                }
                if (currentContentLength != lastContentLength || currentModifiedTime != lastModifiedTime) {
                    InputStream inputStream = connection.getInputStream();
                    saveFileFromInput(mContext.getFilesDir().getAbsolutePath(),
                            Constants.CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME, inputStream, currentContentLength);
                    inputStream.close();
                    UpgradePreference.getInstance().setLastPopupServerModifyTime(currentModifiedTime);
                    UpgradePreference.getInstance().setLastPopupServerContentLength(currentContentLength);
                }
                LogUtils.LOGD(TAG, "pull the cloud upgrade popup setting task done.");
            } else {
                LogUtils.LOGD(TAG, "failed to pull popup setting file, code=" + code);
            }
            connection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private HttpURLConnection open(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        return connection;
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
            HttpURLConnection connection = open(versionUrl);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtils.LOGD(TAG, "failed to pull popup version file, code=" + code);
                connection.disconnect();
                return false;
            }
            long lastModifiedTime = CommonPreferencesManager.getInstance().getLastCheckPopupVersionModifyTime();
            long lastFileLength = CommonPreferencesManager.getInstance().getLastCheckPopupVersionFileLength();
            long currentModifiedTime = connection.getLastModified();
            long currentContentLength = connection.getContentLength();
            if (currentModifiedTime == 0) {
                currentModifiedTime = System.currentTimeMillis(); // in case the file doesn't have modified time
            }
            if (currentContentLength != lastFileLength || currentModifiedTime != lastModifiedTime) {
                InputStream inputStream = connection.getInputStream();
                saveFileFromInput(mContext.getFilesDir().getAbsolutePath(),
                        Constants.CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME, inputStream, currentContentLength);
                inputStream.close();
                CommonPreferencesManager.getInstance().setLastCheckPopupVersionModifyTime(currentModifiedTime);
                CommonPreferencesManager.getInstance().setLastCheckPopupVersionFileLength(currentContentLength);
            }
            connection.disconnect();
            LogUtils.LOGD(TAG, "pull the cloud popup setting version task done.");
            if (PopupVersionJsonParser.getInstance().isUpgradeSettingVersionChanged()) {
                return true;
            }
            LogUtils.LOGD(TAG, "upgrade popup setting not changed, exit...");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the stream into dirPath/fileName, replacing earlier content. contentLength only
     * feeds the progress log (-1 when the server sent none).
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
            outputStream = new FileOutputStream(new File(dir, fileName));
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
            return true;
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
