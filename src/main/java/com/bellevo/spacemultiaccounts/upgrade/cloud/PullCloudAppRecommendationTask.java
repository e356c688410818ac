/*
 * Downloads the cloud app recommendation file in two stages on the calling thread, which must not
 * be the main thread because the HTTP calls block. isVersionChanged first fetches the small
 * version file and asks AppRecommendationVersionJsonParser whether its version changed; only then
 * does pull fetch the recommendation file. Each fetch skips the download when the server's
 * Last-Modified time and Content-Length both match what CommonPreferencesManager saved from the
 * last good download, and otherwise writes through saveFileFromInput into the app's files
 * directory. Network and file errors are only logged, so a failed pull ends quietly.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.upgrade.pref.CommonPreferencesManager;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullCloudAppRecommendationTask {

    private static final String TAG = "PullCloudAppRecommendationTask";
    private static final String CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation_version.json";
    private static final String CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation.json";

    private Context mContext;

    /**
     * Both URLs are read once at construction; a null or empty one ends its stage without a
     * request.
     */
    private String versionUrl = null;
    private String recommendationUrl = null;

    public PullCloudAppRecommendationTask(Context context) {
        mContext = context;
        versionUrl = CloudSettingConfigManager.getInstance().getCloudAppRecommendationVersionUrl();
        recommendationUrl = CloudSettingConfigManager.getInstance().getCloudAppRecommendationUrl();
    }

    /**
     * Needs both URLs and a 200 reply to the recommendation request; any other reply leaves the
     * saved file and preferences untouched.
     */
    public void pull() {
        LogUtils.LOGD(TAG, "start do the pull cloud app recommendation task.");
        try {
            boolean isRecommendationVersionChanged = isVersionChanged();
            if (isRecommendationVersionChanged) {
                if (recommendationUrl == null || TextUtils.isEmpty(recommendationUrl)) {
                    LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
                    return;
                }

                URL url = new URL(recommendationUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Thirty-second connect and read timeouts bound a hung request; a timeout surfaces
                // as an IOException, which is caught below.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                int response = connection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    long lastModifyTime = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationModifyTime();
                    long lastFileLength = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationFileLength();
                    // getLastModified gives 0 when the header is missing. That 0 is replaced by
                    // the current time, which will not equal the saved value, so such a server
                    // gets a download on every run.
                    long serverModifyTime = connection.getLastModified();
                    // getContentLength gives -1 when the length is unknown, and that -1 is what
                    // gets saved.
                    long serverFileLength = connection.getContentLength();
                    if (serverModifyTime == 0) {
                        serverModifyTime = System.currentTimeMillis();
                    }

                    // Either value differing is enough: a file with the same length but a newer
                    // Last-Modified still downloads.
                    if (serverFileLength != lastFileLength || serverModifyTime != lastModifyTime) {
                        InputStream inputStream = connection.getInputStream();
                        // Preferences move only after the file is saved and renamed, so a failed
                        // save is retried on the next run.
                        if (saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME, inputStream, serverFileLength)) {
                            CommonPreferencesManager.getInstance().setLastCheckAppRecommendationModifyTime(serverModifyTime);
                            CommonPreferencesManager.getInstance().setLastCheckAppRecommendationFileLength(serverFileLength);
                        }
                    }
                    LogUtils.LOGD(TAG, "pull the cloud app recommendation task done.");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File createFile(String filePath) {
        File file = new File(filePath);
        try {
            // An existing file is left as it is here; the FileOutputStream opened on it afterwards
            // truncates it.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private File creatDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Streams inputStream into dirPath/fileName.tmp and, once it is whole, renames that over
     * dirPath/fileName, so a broken download keeps the old file. Returns false on any exception,
     * which is only logged, or a failed rename. totalSize only feeds the progress log.
     */
    private boolean saveFileFromInput(String dirPath, String fileName, InputStream inputStream, long totalSize) {
        boolean result = false;
        // Starting at -1 lets a 0% step be logged.
        int downloadPercent = -1;

        OutputStream os = null;
        long total = 0;
        try {
            creatDir(dirPath);

            File downloadFile = createFile(dirPath + File.separator + fileName + ".tmp");

            os = new FileOutputStream(downloadFile);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, length);
                total += length;
                // Computes the percent of totalSize received and logs it only when it lands on a
                // multiple of 5 above the last logged one. With totalSize 4096 and 1024-byte
                // reads, it logs 25, 50, 75 and 100. With totalSize -1 the values are negative, so
                // nothing is logged in the loop.
                int newDownloadPercent = (int) (total * 100 / totalSize);
                if (newDownloadPercent % 5 == 0 && newDownloadPercent > downloadPercent) {
                    LogUtils.LOGD(TAG, "[" + TAG + "::" + "download json" + "] => " + newDownloadPercent + "%");
                    downloadPercent = newDownloadPercent;
                }
            }
            LogUtils.LOGD(TAG, "[" + TAG + "::" + "download json" + "] => " + "100%");
            os.flush();
            os.close();

            result = downloadFile.renameTo(new File(dirPath, fileName));
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                // os is null if the file could not be opened, and the NullPointerException that
                // follows is caught here. Closing an already closed stream does nothing.
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the parser's answer even when the download was skipped, so the result reflects the
     * saved version file rather than whether a new one arrived. Returns false when there is no
     * URL, the reply is not 200, or an exception occurs.
     */
    private boolean isVersionChanged() {
        boolean changed = false;
        if (versionUrl == null || TextUtils.isEmpty(versionUrl)) {
            LogUtils.LOGD(TAG, "version URL is null, exit...");
            return changed;
        }
        try {
            URL url = new URL(versionUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                long lastModifyTime = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationVersionModifyTime();
                long lastFileLength = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationVersionFileLength();
                long serverModifyTime = connection.getLastModified();
                long serverFileLength = connection.getContentLength();
                if (serverModifyTime == 0) {
                    serverModifyTime = System.currentTimeMillis();
                }
                if (serverFileLength != lastFileLength || serverModifyTime != lastModifyTime) {
                    InputStream inputStream = connection.getInputStream();
                    if (saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME, inputStream, serverFileLength)) {
                        CommonPreferencesManager.getInstance().setLastCheckAppRecommendationVersionModifyTime(serverModifyTime);
                        CommonPreferencesManager.getInstance().setLastCheckAppRecommendationVersionFileLength(serverFileLength);
                    }
                }
                LogUtils.LOGD(TAG, "pull the cloud app recommendation version task done.");
                changed = AppRecommendationVersionJsonParser.getInstance().isRecommendationVersionChanged();
                if (!changed) {
                    LogUtils.LOGD(TAG, "app recommendation not changed, exit...");
                }
            } else {
                LogUtils.LOGD(TAG, "failed to pull version file");
                changed = false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return changed;
    }
}
