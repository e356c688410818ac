package com.bellevo.spacemultiaccounts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * The main-thread handler for the overlays and the system settings screens the app sends the
 * user to.
 */
public class SystemHelper {
    private static final String TAG = LogUtils2.getTag(SystemHelper.class);
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS =
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    private static Handler sHandler;

    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /** Opens the usage-access settings, where the app may read which app is in front. */
    public static void openPermissionSettings(Context context) {
        openSettings(context, Settings.ACTION_USAGE_ACCESS_SETTINGS);
    }

    public static void openNotificationListenerSettings(Context context) {
        openSettings(context, ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

    private static void openSettings(Context context, String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils2.log(TAG, "no settings screen for " + action);
        }
    }
}
