package com.bellevo.spacemultiaccounts.upgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
        String fileMd5 = getFileMD5(file);
        LogUtils.LOGD(TAG, "checkMD5 expected=" + md5 + " file=" + fileMd5);
        return fileMd5 != null && fileMd5.equalsIgnoreCase(md5.trim());
    }

    private static String getFileMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
