package com.bellevo.spacemultiaccounts.upgrade.util;

import android.util.Log;

/**
 * Log helpers of the upgrade module; each level goes to the matching android.util.Log call.
 */
public class LogUtils {

    public static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LOGE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LOGI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LOGW(String tag, String msg) {
        Log.w(tag, msg);
    }
}
