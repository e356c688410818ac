package com.bellevo.spacemultiaccounts.upgrade.util;

import com.jack.support.hash.Md5Utils;

import java.io.File;
import java.io.IOException;

/**
 * MD5 check of a downloaded file.
 */
public class MD5 {
    private static final String TAG = "MD5";

    /**
     * True only when md5 is given and equals the file's MD5 (hex, either case). A missing file or
     * an unreadable one fails the check.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || md5.length() == 0 || file == null || !file.isFile()) {
            return false;
        }
        String fileMd5;
        try {
            fileMd5 = Md5Utils.getFileMd5(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        LogUtils.LOGD(TAG, "checkMD5 expected=" + md5 + " file=" + fileMd5);
        return fileMd5.equalsIgnoreCase(md5.trim());
    }
}
