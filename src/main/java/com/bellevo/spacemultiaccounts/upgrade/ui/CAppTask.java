/*
 * Hands an APK file to the system package installer. installApk first runs elevatedPrivileges to
 * change file-mode bits on the APK and the folders above it. A path with no URI scheme becomes a
 * content URI from the FileProvider authority in Constants. An ACTION_VIEW intent is then started
 * only when some activity can resolve it. Both methods report their outcome as a boolean and print
 * any exception they catch.
 */
package com.bellevo.spacemultiaccounts.upgrade.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.bellevo.spacemultiaccounts.upgrade.common.Constants;

import java.io.File;
import java.io.IOException;

public class CAppTask {
    private static final String TAG = "CAppTask";

    /**
     * install apk
     *
     * @param apkPath path of apk: a URI, or a plain path in the upgrade folder that
     *                Constants.FILE_PROVIDER_AUTHORITY lends the installer
     */
    public static boolean installApk(Context context, String apkPath,
                                     String packageName) {
        boolean isSuccess = false;
        // The boolean result is ignored, so installation goes ahead even when the chmod calls
        // fail.
        elevatedPrivileges(apkPath);
        Intent installApkIntent = new Intent(Intent.ACTION_VIEW);

        Uri data = Uri.parse(apkPath);
        if (data.getScheme() == null) {// plain file path
            data = FileProvider.getUriForFile(context, Constants.FILE_PROVIDER_AUTHORITY, new File(apkPath));
        }
        installApkIntent.setDataAndType(data,
                "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity Context start the installer, and the read grant lets the
        // installer open the content URI.
        installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installApkIntent.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            // When no activity resolves, nothing is started and false is returned without an
            // exception.
            if (installApkIntent
                    .resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(installApkIntent);
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Sets the APK to 644 and its parent, grandparent and great-grandparent folders to 755; each
     * exec is started without waiting for the process, so true only means every command was
     * launched, and a path with too few ancestors (e.g. "/a/b.apk", whose great-grandparent is
     * null) throws inside the try and returns false.
     */
    public static boolean elevatedPrivileges(String path) {
        boolean isSuccess = false;
        try {
            File file = new File(path);
            File grandparentFolder = file.getParentFile().getParentFile();

            String cmd = "chmod 755 " + grandparentFolder.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
            String cmd2 = "chmod 755 " + grandparentFolder.getParentFile().getAbsolutePath();
            Runtime.getRuntime().exec(cmd2);

            String cmd1 = "chmod 755 " + file.getParentFile().getAbsolutePath();
            Runtime.getRuntime().exec(cmd1);
            String cmd4 = "chmod 644 " + file.getAbsolutePath();
            Runtime.getRuntime().exec(cmd4);

            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

}
