/*
 * Downloads the avatar whose address PrefUtils holds for one account, saving it under the app's
 * files and then recording its file uri. doInBackground runs on a worker thread: it reads the
 * address, streams the response into files/avatars, and returns the file or null. onPostExecute
 * runs on the main thread and stores the uri only when a file came back, so the avatar preference
 * is set only after a download has finished writing. Any failure is logged and nothing is
 * recorded.
 */
package com.bellevo.spacemultiaccounts;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.jack.support.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an account's avatar (PrefUtils.getAccountIconUrl) into the app's files and stores
 * the file's uri as the account's avatar.
 */
public class AvatarDownloadTask extends AsyncTask<Void, Void, File> {
    private static final String TAG = LogUtils2.getTag(AvatarDownloadTask.class);
    private static final String AVATAR_DIR = "avatars";
    /**
     * Used for both the connect and the read timeout, so a stalled server ends the task after 15
     * seconds with a SocketTimeoutException, which the IOException catch below handles.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String mPackageName;
    private final String mAccountName;

    public AvatarDownloadTask(String packageName, String accountName) {
        mPackageName = packageName;
        mAccountName = accountName;
    }

    @Override
    protected File doInBackground(Void... params) {
        String url = PrefUtils.getAccountIconUrl(mPackageName, mAccountName);
        // Without a stored address there is nothing to fetch; ServiceMonitor stores it when an
        // account event carries one.
        if (TextUtils.isEmpty(url)) {
            LogUtils2.log(TAG, "no avatar url for " + mPackageName + "/" + mAccountName);
            return null;
        }
        File dir = new File(AppUtils.getContext().getFilesDir(), AVATAR_DIR);
        // mkdirs is tried only when the folder is missing, and if it fails the task ends with
        // null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // The name comes from the package and account names, so a later download for the same
        // account opens the same file, and FileOutputStream truncates it.
        File file = new File(dir, StringHelper.toFileName(mPackageName + "_" + mAccountName));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 returns before the file is opened, so an avatar saved
            // earlier stays in place.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils2.log(TAG, "avatar download refused: " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file;
        } catch (IOException e) {
            LogUtils2.log(TAG, "avatar download failed: " + e);
            // Removes a partly written file so no broken avatar stays on disk; onPostExecute
            // receives null.
            file.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            PrefUtils.setAvatarUri(mPackageName, mAccountName, Uri.fromFile(file).toString());
            LogUtils2.log(TAG, "avatar of " + mAccountName + " saved in " + file);
        }
    }
}
