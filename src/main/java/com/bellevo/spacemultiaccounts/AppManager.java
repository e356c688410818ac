package com.bellevo.spacemultiaccounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bellevo.spacemultiaccounts.ui.dialog.AlarmDialogWindow;
import com.bellevo.spacemultiaccounts.ui.dialog.GuideDialog;
import com.bellevo.spacemultiaccounts.ui.dialog.RateDialog;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

/**
 * The service's manager of the popups it raises over other apps (the monthly guide, the rate and
 * alarm dialogs). It keeps the popup bookkeeping per package: when a popup last showed and how
 * many shown popups a skipped chance has not yet answered. Its handler is the service's
 * main-thread handler, which AlarmDialogWindow draws on.
 */
public class AppManager {
    private static final String TAG = LogUtils2.getTag(AppManager.class);

    private static final String PREFS_NAME = "app_popup";
    private static final String KEY_POPUP_COUNT = "popup_count_";
    private static final String KEY_LAST_POPUP_TIME = "last_popup_time_";
    private static final String KEY_GLOBAL_LAST_POPUP_TIME = "global_last_popup_time";

    private static Handler sHandler;

    private static AppManager sStarted;

    public AppManager(Handler handler) {
        sHandler = handler;
    }

    /**
     * The handler the service gave its manager, or a main-thread handler before the service made one.
     */
    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /**
     * From now on, Home closes the popups this manager handles.
     */
    public void start() {
        synchronized (AppManager.class) {
            sStarted = this;
        }
        LogUtils2.log(TAG, "started");
    }

    /**
     * Closes the popups and stops answering Home.
     */
    public void release() {
        synchronized (AppManager.class) {
            if (sStarted == this) {
                sStarted = null;
            }
        }
        dismissPopups();
        LogUtils2.log(TAG, "released");
    }

    /**
     * Home was pressed: the popups of a started manager close, as the app under them left.
     */
    public static void onHomePressed() {
        AppManager manager;
        synchronized (AppManager.class) {
            manager = sStarted;
        }
        if (manager != null) {
            LogUtils2.log(TAG, "home pressed, closing popups");
            manager.dismissPopups();
        }
    }

    private void dismissPopups() {
        if (GuideDialog.getInstance().isShowing()) {
            GuideDialog.getInstance().dismiss();
        }
        if (RateDialog.getInstance().isShowing()) {
            RateDialog.getInstance().dismiss();
        }
        if (AlarmDialogWindow.getInstance().isShowing()) {
            AlarmDialogWindow.getInstance().dismiss();
        }
    }

    private static SharedPreferences getPrefs() {
        return AppUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The monthly popups shown for packageName that no skipped chance has answered yet: a show
     * counts one up, a skipped chance one down.
     */
    public static int getPopupCount(String packageName) {
        return getPrefs().getInt(KEY_POPUP_COUNT + packageName, 0);
    }

    public static void onPopupSkipped(String packageName) {
        int count = getPopupCount(packageName);
        if (count > 0) {
            getPrefs().edit().putInt(KEY_POPUP_COUNT + packageName, count - 1).apply();
        }
        LogUtils2.log(TAG, "popup skipped for " + packageName + ", count: " + Math.max(0, count - 1));
    }

    /**
     * The popup offers to clone packageName (its use button opens PluginInstallActivity, which
     * turns the clone on), so it has nothing to offer once the clone is on.
     */
    public static boolean isPopupDisabled(String packageName) {
        return PrefUtils.isCloneEnabled(packageName);
    }

    public static long getLastPopupTime(String packageName) {
        return getPrefs().getLong(KEY_LAST_POPUP_TIME + packageName, 0L);
    }

    public static void setLastPopupTime(String packageName, long time) {
        getPrefs().edit().putLong(KEY_LAST_POPUP_TIME + packageName, time).apply();
    }

    public static long getGlobalLastPopupTime() {
        return getPrefs().getLong(KEY_GLOBAL_LAST_POPUP_TIME, 0L);
    }

    public static void setGlobalLastPopupTime(long time) {
        getPrefs().edit().putLong(KEY_GLOBAL_LAST_POPUP_TIME, time).apply();
    }

    /**
     * Shows the guide that suggests using a second account of packageName (GuideDialog type 1) and
     * counts it.
     */
    public static void showMonthlyPopup(String packageName) {
        getPrefs().edit().putInt(KEY_POPUP_COUNT + packageName, getPopupCount(packageName) + 1).apply();
        Bundle bundle = new Bundle();
        bundle.putInt("key_dialog_type", 1);
        bundle.putString("call_in_app", packageName);
        GuideDialog.getInstance().show(bundle);
        LogUtils2.log(TAG, "monthly popup for " + packageName);
    }
}
