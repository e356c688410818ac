/*
 * Builds file-system paths for cached data and wraps the plain file operations used by the upgrade
 * model layer. openFile prefers external storage when it is mounted and falls back to the app's
 * data directory. The push ID paths exist only while external storage is mounted, and
 * getAppCacheFilePath always uses the data directory. The stream helpers open files for readers
 * and writers such as Db, and the byte helpers read a whole file or a slice of one into memory.
 */
package com.bellevo.spacemultiaccounts.upgrade.model;

import android.content.res.Resources;
import android.os.Environment;

import com.jack.support.util.StringHelper;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbPath {
    private static final String TAG = "DbPath";
    public static final String image_path = "/ShoujiKong/iconcache";

    private static DbPath dbPath = null;

    private static String getPackageName() {
        return AppUtils.getContext().getPackageName();
    }

    /**
     * Returns the directory path, not a file path, or null when the directory cannot be made or
     * creating the file throws. The empty file is created only when the directory was missing; for
     * an existing directory the path is returned without checking for the file.
     */
    private static String openFile(String strFilePath, String strFileName) {
        String strToReturn = null;
        String usePath = "";
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (("mounted").equals(Environment.getExternalStorageState())) {
            usePath += Environment.getExternalStorageDirectory()
                    + strFilePath;
        } else {
            usePath += Environment.getDataDirectory() + "/data/"
                    + getPackageName() + "/files" + strFilePath;
        }

        try {
            File fileDir = new File(usePath);
            if (!fileDir.exists()) {
                LogUtils.LOGI("FileUtils", "fileDir is no exists!");
                if (fileDir.mkdirs() == false) {
                    return strToReturn;
                }

                File file = new File(usePath, strFileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                LogUtils.LOGI("FileUtils", "fileDir is exists!");
            }
            strToReturn = usePath;
        } catch (IOException e) {
        }

        return strToReturn;
    }

    public static String getLogPath() {
        return image_path;
    }

    private DbPath() {
    }

    public static synchronized DbPath getDbPath() {
        if (null == dbPath) {
            dbPath = new DbPath();
        }
        return dbPath;
    }

    /**
     * Example: for a strUrl such as x/list.json, the part before .json is x/list, and its last
     * segment, list, becomes the folder, giving files/ShoujiKong/data/list/ followed by
     * StringHelper.toFileName of the whole url and .dat. When nothing follows the last slash, the
     * .dat file sits directly in the data folder. A null or empty url returns null.
     */
    public String getAppCacheFilePath(String strUrl) {
        String strFilePath = null;
        if (null != strUrl && strUrl.length() > 0) {
            {
                strFilePath = Environment.getDataDirectory() + "/data/"
                        + getPackageName() + "/files" + "/ShoujiKong";
                int jsonpos = strUrl.indexOf(".json");
                String strFilePathName = jsonpos < 0 ? strUrl : strUrl.substring(
                        0, jsonpos);
                int pos = strFilePathName.lastIndexOf("/");
                if (pos >= 0) {
                    strFilePathName = strFilePathName.substring(pos + 1);
                }
                strFilePath += "/data/";
                if (strFilePathName.length() <= 0) {
                    strFilePath += StringHelper.toFileName(strUrl) + ".dat";
                } else {
                    strFilePath += strFilePathName + "/"
                            + StringHelper.toFileName(strUrl) + ".dat";
                }
            }
        }
        return strFilePath;
    }

    public String getPushServiceIDFilePath() {
        String strPushIDPath = null;
        // Null when external storage is not mounted, so callers must handle a missing path;
        // getPushMessageIDFilePath follows the same rule.
        if (("mounted").equals(Environment.getExternalStorageState())) {
            String strFilePath = Environment.getExternalStorageDirectory()
                    + "/ShoujiKong";
            strPushIDPath = strFilePath + "/pushID/pushserviceId";
        } else {
            strPushIDPath = null;
        }

        return strPushIDPath;
    }

    public String getPushMessageIDFilePath() {
        String strPushMessageIDPath = null;
        if (("mounted").equals(Environment.getExternalStorageState())) {
            String strFilePath = Environment.getExternalStorageDirectory()
                    + "/ShoujiKong";
            strPushMessageIDPath = strFilePath
                    + "/PushMessageID/pushmessageId";
        } else {
            strPushMessageIDPath = null;
        }

        return strPushMessageIDPath;
    }

    /**
     * Creates missing parent directories, deletes a file it cannot write so that it is made fresh,
     * and stamps the current time as last-modified before opening. With bAppend false the file is
     * truncated, and a null path returns null.
     */
    public static FileOutputStream GetFileOutputStream(String strFile, boolean bAppend)
            throws IOException {
        FileOutputStream fos = null;
        if (strFile != null) {
            File file = new File(strFile);
            new File(file.getParent()).mkdirs();
            if (!file.canWrite()) {
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            long nCurrent = System.currentTimeMillis();
            if (nCurrent > 0) {
                file.setLastModified(nCurrent);
            }
            fos = new FileOutputStream(file, bAppend);
        }
        return fos;
    }

    public InputStream GetFileInputStream(String strFile)
            throws FileNotFoundException {
        InputStream inputStream = null;
        if (strFile != null && strFile.length() > 0) {
            File file = new File(strFile);
            // Returns null rather than throwing for an empty path or a missing file.
            if (file != null && file.exists()) {
                inputStream = new FileInputStream(file);
            }
        }
        return inputStream;
    }

    public InputStream GetResInputStream(Resources res, int nResIndex) {
        return res.openRawResource(nResIndex);
    }

    public byte[] convertFileToBytes(String strFileName) {
        byte[] isData = null;
        try {
            InputStream inputStream = this.GetFileInputStream(strFileName);
            if (inputStream != null) {
                try {
                    // The size comes from available(), and the array is filled by a single read
                    // call; an empty or missing file yields null rather than an empty array.
                    int nLen = inputStream.available();
                    if (nLen > 0) {
                        isData = new byte[nLen];
                        inputStream.read(isData);
                    }
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return isData;
    }

    public void copyFile(String strFromFile, String strToFile) {

        // Copies by loading the whole source into memory; an empty or missing source copies
        // nothing and leaves the target untouched.
        if (isFileExist(strFromFile)) {
            byte[] achData = convertFileToBytes(strFromFile);
            if (achData != null) {
                try {
                    // 写入目标文件
                    OutputStream outputStream = GetFileOutputStream(strToFile,
                            false);
                    DataOutputStream dos = new DataOutputStream(outputStream);

                    try {
                        dos.write(achData);
                        dos.flush();
                    } finally {
                        outputStream.close();
                        dos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public byte[] readFile(String strFileName, int nReadPos, int nReadLen) {
        byte[] isData = null;
        // A negative position or length returns null without opening the file.
        if (nReadPos >= 0 && nReadLen >= 0) {
            try {
                InputStream inputStream = this.GetFileInputStream(strFileName);
                if (inputStream != null) {
                    try {
                        int nLen = inputStream.available();
                        if (nLen > 0) {
                            // a start at or past the end reads nothing
                            if (nReadLen > nLen - nReadPos) {
                                // Example: in a 100-byte file, nReadPos 90 with nReadLen 20 is
                                // clamped to 10 bytes, and nReadPos 120 clamps to 0, giving an
                                // empty array.
                                nReadLen = Math.max(nLen - nReadPos, 0);
                            }
                            inputStream.skip(nReadPos);
                            isData = new byte[nReadLen];
                            inputStream.read(isData, 0, nReadLen);
                        }
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return isData;
    }

    public boolean isFileExist(String filePath) {
        // An empty string counts as absent without touching the file system.
        if (filePath.length() <= 0) {
            return false;
        }
        File file = new File(filePath);

        return file.exists();
    }

    public long getFileSize(String filePath) {
        // Returns 0 for an empty path; File.length also gives 0 for a file that does not exist.
        if (filePath.length() <= 0) {
            return 0;
        }
        File file = new File(filePath);
        return file.length();
    }

    public void renameFile(String strOldFileName, String strNewFileName) {
        if (strOldFileName.length() <= 0 || strNewFileName.length() <= 0) {
            return;
        }

        File oFile = new File(strOldFileName);

        // Both names must be non-empty; the boolean from renameTo is not passed back to the
        // caller.
        oFile.renameTo(new File(strNewFileName));

    }
}
