package com.bellevo.spacemultiaccounts.application;

import android.app.Application;

import com.bellevo.spacemultiaccounts.ui.activity.LanguageActivity;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * The process's Application (manifest android:name). It keeps the one instance, which AppUtils
 * hands out as the app context.
 */
public class CMApplication extends Application {
    private static final String TAG = LogUtils2.getTag(CMApplication.class);

    private static CMApplication sInstance;

    public static CMApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // the stored language is in force before any screen compares it with its resources
        LanguageActivity.applyLanguage(this, false);
        LogUtils2.log(TAG, "application created in " + AppUtils.getCurProcessName());
    }
}
