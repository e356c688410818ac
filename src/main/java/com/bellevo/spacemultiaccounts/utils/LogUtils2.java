package com.bellevo.spacemultiaccounts.utils;

import android.util.Log;

/**
 * The app's log front: one switch (DEBUG) for the debug output of every class and a common tag
 * prefix.
 */
public class LogUtils2 {
    public static final boolean DEBUG = true;

    private static final String TAG_PREFIX = "SMA.";

    public static String getTag(Class<?> cls) {
        return TAG_PREFIX + cls.getSimpleName();
    }

    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
