/*
 * Refreshes two cloud JSON files in the app's files directory in a fixed order: first a version
 * file, then the upgrade setting file. pull() calls isVersionChanged(), which downloads the
 * version file when its size or Last-Modified value differs from the pair kept in
 * CommonPreferencesManager, then asks VersionJsonParser whether the upgrade setting version
 * changed. Only a true answer lets pull() fetch the setting file, and that download is skipped too
 * when its size and Last-Modified match the pair kept in UpgradePreference. Both downloads go
 * through saveFileFromInput, and errors are printed rather than thrown.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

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
 * Pull cloud upgrade setting file to local (data/data/pkg/files)
 */
public class PullCloudUpgradeSettingTask {

    private static final String TAG = "PullCloudUpgradeSettingTask";

    private static final String CLOUD_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_setting_version.json";

    private static final String CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME = "appclone_cloud_upgrade_setting_ml.json";

    private Context mContext;
    private String versionUrl = null;
    /**
     * Both URLs are read once in the constructor, so a task object never sees later URL changes.
     */
    private String upgradeUrl = null;

    public PullCloudUpgradeSettingTask(Context context) {
        mContext = context;
        versionUrl = CloudSettingConfigManager.getInstance().getCloudSettingVersionUrl();
        upgradeUrl = CloudSettingConfigManager.getInstance().getCloudUpgradeSettingUrl();
    }

    public void pull() {
        LogUtils.LOGD(TAG, "start do the pull cloud upgrade setting task.");
        try {
            // A false result covers an empty version URL, a non-200 response, an I/O error and an
            // unchanged version, so none of these cases touch the setting file.
            if (!isVersionChanged()) {
                return;
            }

            if (upgradeUrl != null && !TextUtils.isEmpty(upgradeUrl)) {
                URL url = new URL(upgradeUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                int code = connection.getResponseCode();
                // A non-200 answer ends pull() with no log line and no stored values changed.
                if (code == HttpURLConnection.HTTP_OK) {
                    // Check if latest file is the same as before
                    long lastModifiedTime = UpgradePreference.getInstance().getLastServerModifyTime();
                    long lastContentLength = UpgradePreference.getInstance().getLastServerContentLength();
                    long currentModifiedTime = connection.getLastModified();
                    long currentContentLength = connection.getContentLength();
                    // getLastModified returns 0 when there is no Last-Modified header; the current
                    // time used instead differs from the value stored on any earlier run, so such
                    // a file is downloaded every time.
                    if (currentModifiedTime == 0) {
                        currentModifiedTime = System.currentTimeMillis(); // in case the file doesn't have modified time
                    }
                    // A different byte count or a different timestamp is enough to download; for
                    // example, a stored 2048 bytes against a server reporting 2100 bytes triggers
                    // a download even when the timestamps match.
                    if (currentContentLength != lastContentLength || currentModifiedTime != lastModifiedTime) {
                        InputStream inputStream = connection.getInputStream();
                        // These values are stored only when the whole file was saved.
                        if (saveFileFromInput(mContext.getFilesDir().getAbsolutePath(),
                                CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME, inputStream, currentContentLength)) {
                            UpgradePreference.getInstance().setLastServerModifyTime(currentModifiedTime);
                            UpgradePreference.getInstance().setLastServerContentLength(currentContentLength);
                        }
                    }
                    // This is logged whether or not a download happened or succeeded.
                    LogUtils.LOGD(TAG, "pull the cloud upgrade setting task done.");
                }
            } else {
                LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private File createFile(String path) {
        File file = new File(path);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private File creatDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Copies the stream into dirPath/fileName.tmp and, once it is whole, renames that over
     * dirPath/fileName, so a broken download keeps the earlier file. contentLength is used only
     * for the progress log.
     */
    private boolean saveFileFromInput(String dirPath, String fileName, InputStream inputStream, long contentLength) {

        int lastPer = -1;
        long current = 0;

        OutputStream outputStream = null;
        try {
            creatDir(dirPath);
            // The version file and the setting file each get their own .tmp name, so the two
            // downloads in one pull() never write into the same partial file.
            File file = createFile(dirPath + File.separator + fileName + ".tmp");
            outputStream = new FileOutputStream(file);
            int len;
            byte[] data = new byte[1024];
            while ((len = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, len);
                current += len;
                // For example, 4096 of 10240 bytes gives 40; with 1024-byte reads of that file
                // every step is a multiple of 10, so each one is logged.
                int pro = (int) (current * 100 / contentLength);
                if (pro % 5 == 0 && pro > lastPer) {
                    lastPer = pro;
                    LogUtils.LOGD(TAG, "[PullCloudUpgradeSettingTask::download json] => " + pro + "%");
                }
            }

            LogUtils.LOGD(TAG, "[PullCloudUpgradeSettingTask::download json] => 100%");

            // Closing before renameTo makes sure every byte reaches the .tmp file; the finally
            // block closes the stream again, which FileOutputStream allows.
            outputStream.flush();
            outputStream.close();
            return file.renameTo(new File(dirPath, fileName));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true only when the version endpoint answers 200 and VersionJsonParser reports a
     * changed upgrade setting version; every other path returns false, including a caught
     * exception.
     */
    private boolean isVersionChanged() {
        if (versionUrl != null && !TextUtils.isEmpty(versionUrl)) {
            try {
                URL url = new URL(versionUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // Check if latest file is the same as before
                    long lastModifiedTime = CommonPreferencesManager.getInstance().getLastCheckVersionModifyTime();
                    long lastFileLength = CommonPreferencesManager.getInstance().getLastCheckVersionFileLength();
                    long currentModifiedTime = connection.getLastModified();
                    long currentContentLength = connection.getContentLength();
                    if (currentModifiedTime == 0) {
                        currentModifiedTime = System.currentTimeMillis(); // in case the file doesn't have modified time
                    }
                    // This pair is tracked apart from UpgradePreference's pair, so the version
                    // file and the setting file are compared independently.
                    if (currentContentLength != lastFileLength || currentModifiedTime != lastModifiedTime) {
                        InputStream inputStream = connection.getInputStream();
                        if (saveFileFromInput(mContext.getFilesDir().getAbsolutePath(),
                                CLOUD_SETTING_VERSION_SAVE_FILE_NAME, inputStream, currentContentLength)) {
                            // The pair is stored only after a successful rename, so a failed
                            // download leaves the old pair and is retried on the next run.
                            CommonPreferencesManager.getInstance().setLastCheckVersionModifyTime(currentModifiedTime);
                            CommonPreferencesManager.getInstance().setLastCheckVersionFileLength(currentContentLength);
                        }
                    }
                    LogUtils.LOGD(TAG, "pull the cloud setting version task done.");
                    // Return if upgrade setting version changed
                    if (VersionJsonParser.getInstance().isUpgradeSettingVersionChanged()) {
                        return true;
                    } else {
                        LogUtils.LOGD(TAG, "upgrade setting not changed, exit...");
                        return false;
                    }
                } else {
                    LogUtils.LOGD(TAG, "failed to pull version file");
                    return false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.LOGD(TAG, "version URL is null, exit...");
        }
        // Reached after a caught exception or when the version URL is null or empty.
        return false;
    }
}
