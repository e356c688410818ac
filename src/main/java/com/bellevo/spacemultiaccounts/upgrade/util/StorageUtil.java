package com.bellevo.spacemultiaccounts.upgrade.util;

import android.content.Context;
import android.os.Environment;

import com.bellevo.spacemultiaccounts.upgrade.common.Constants;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;

/**
 * Maps Constants.STORAGE_LOCATION_* to a storage root directory.
 */
public class StorageUtil {

    /**
     * INTERNAL_SDCARD: the primary shared storage. EXTERNAL_SDCARD: the app's directory on the
     * first removable volume, else the primary storage. INTERNAL: the app's private files
     * directory. Any other code gives the primary storage.
     */
    public static File getStorageDirectory(int location) {
        Context context = AppUtils.getContext();
        switch (location) {
            case Constants.STORAGE_LOCATION_EXTERNAL_SDCARD: {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs != null && dirs.length > 1 && dirs[1] != null) {
                    return dirs[1];
                }
                return Environment.getExternalStorageDirectory();
            }
            case Constants.STORAGE_LOCATION_INTERNAL:
                return context.getFilesDir();
            case Constants.STORAGE_LOCATION_INTERNAL_SDCARD:
            default:
                return Environment.getExternalStorageDirectory();
        }
    }
}
