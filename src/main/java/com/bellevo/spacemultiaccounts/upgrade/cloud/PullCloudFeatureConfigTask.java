/*
 * Downloads one JSON file from the feature config URL held by CloudSettingConfigManager into the
 * app's files directory under a fixed name. The constructor reads the URL once, so a task object
 * keeps that URL for its whole life. pull() opens the connection and, only on HTTP 200, hands the
 * body stream to saveFileFromInput, which writes a .tmp copy and renames it into place. Errors are
 * printed and swallowed, so callers get neither a result nor an exception back.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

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
 * Pull cloud feature config file to local (data/data/pkg/files)
 */
public class PullCloudFeatureConfigTask {

    private static final String TAG = "PullCloudFeatureConfigTask";

    private static final String CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME = "appclone_cloud_feature_config.json";

    private Context mContext;
    /**
     * Read once in the constructor; when it is null or empty, pull() only logs and returns without
     * touching the network.
     */
    private String configUrl = null;

    public PullCloudFeatureConfigTask(Context context) {
        mContext = context;
        configUrl = CloudSettingConfigManager.getInstance().getCloudFeatureConfigUrl();
    }

    public void pull() {
        LogUtils.LOGD(TAG, "start do the pull cloud feature config task.");
        try {
            if (configUrl != null && !TextUtils.isEmpty(configUrl)) {
                URL url = new URL(configUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Both connect and read time out after 30 000 ms, so a stalled server ends in an
                // IOException caught below instead of blocking the calling thread for good.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                // getResponseCode sends the request; any status other than 200 falls through
                // without saving anything or logging.
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK){
                    InputStream inputStream = connection.getInputStream();
                    // This is -1 when the server sends no length; it feeds only the progress
                    // arithmetic in saveFileFromInput.
                    long length = connection.getContentLength();
                    if (saveFileFromInput(mContext.getFilesDir().getAbsolutePath(),CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME,inputStream,length)) {
                        LogUtils.LOGD(TAG, "pull the cloud feature config task done.");
                    }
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


    /**
     * createNewFile does nothing if the file already exists; the FileOutputStream opened
     * afterwards truncates it either way.
     */
    private File createFile(String path) {
        File file = new File(path);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * The mkdirs result is ignored, so a failure here shows up only when the output stream is
     * opened.
     */
    private File creatDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Copies the stream into dirPath/fileName.tmp and renames that over dirPath/fileName once it
     * is whole, so a broken download keeps the earlier file. Returns true only after the whole
     * stream is written and the rename succeeded.
     */
    private boolean saveFileFromInput(String dirPath, String fileName, InputStream inputStream , long contentLength){

        int lastPer = -1;
        long current = 0;

        OutputStream outputStream = null;
        try {
            creatDir(dirPath);
            File file = createFile(dirPath+ File.separator+ fileName + ".tmp");
            outputStream = new FileOutputStream(file);
            int len;
            byte[] data = new byte[1024];
            while ((len = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, len);
                current += len;
                int pro = (int) (current * 100 / contentLength);
                // A line is logged only when a read lands exactly on a multiple of 5 above the
                // last logged value; with 1024-byte reads of a 3000-byte file the values are 34,
                // 68 and 100, so only 100 is logged.
                if (pro % 5 == 0 && pro > lastPer) {
                    lastPer = pro;
                    LogUtils.LOGD(TAG, "[PullCloudFeatureConfigTask::download json] => " + pro + "%");
                }
            }

            LogUtils.LOGD(TAG, "[PullCloudFeatureConfigTask::download json] => 100%");

            // The stream is flushed and closed before the rename so the final file holds every
            // byte; the finally block closes it a second time, which FileOutputStream allows.
            outputStream.flush();
            outputStream.close();
            // If the rename fails, the .tmp file stays on disk and the earlier file is untouched.
            return file.renameTo(new File(dirPath, fileName));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
