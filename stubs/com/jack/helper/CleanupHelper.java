// Stand-in for the maker's cleaner (com.jack.helper.CleanupHelper): this one empties the app's
// cache directory.
package com.jack.helper;

import android.content.Context;
import android.util.Log;

import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;

public class CleanupHelper {
    private static final String TAG = "CleanupHelper";

    public static void clean() {
        Context context = AppUtils.getContext();
        if (context == null) {
            return;
        }
        File cacheDir = context.getCacheDir();
        File[] children = cacheDir != null ? cacheDir.listFiles() : null;
        int count = 0;
        if (children != null) {
            for (File child : children) {
                count += delete(child);
            }
        }
        Log.i(TAG, "cleaned " + count + " cache files");
    }

    /**
     * Deletes the file or the directory tree; returns the number of files deleted.
     */
    private static int delete(File file) {
        if (file.isDirectory()) {
            int count = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    count += delete(child);
                }
            }
            file.delete();
            return count;
        }
        return file.delete() ? 1 : 0;
    }
}
