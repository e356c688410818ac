/*
 * Loads the cached app recommendation JSON from the app's files directory and keeps the parsed
 * AppRecommendationSettings in memory, reparsing only when needed. getInstance builds the single
 * parser. getAppRecommendation resolves the file path and compares a modify time kept by
 * CommonPreferencesManager with the time recorded at the last load. When the file must be reread,
 * it calls updateAppRecommendation to read and parse it. The cached settings object and
 * mLastUpdateTime are the state the two methods share.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.pref.CommonPreferencesManager;
import com.bellevo.spacemultiaccounts.upgrade.util.IoUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.JsonUtil;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class AppRecommendationJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_app_recommendation.json";
    private String mCloudjsonpath = null;
    /**
     * Preference modify time seen at the last reload attempt; a larger stored value means the file
     * must be read again.
     */
    private long mLastUpdateTime;
    private static AppRecommendationJsonParser mInstance = null;
    public AppRecommendationSettings mAppRecommendationSettings = null;

    private AppRecommendationJsonParser(Context context) {
        if (context.getFilesDir() != null) {
            mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
        }
    }

    public static synchronized AppRecommendationJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new AppRecommendationJsonParser(AppUtils.getContext());
        }
        return mInstance;
    }

    public AppRecommendationSettings getAppRecommendation() {
        // The constructor leaves the path null when getFilesDir returned null, so the path is
        // retried here; null is returned while the directory is still unavailable.
        if (mCloudjsonpath == null) {
            Context context = AppUtils.getContext();
            if (context.getFilesDir() == null) {
                return null;
            }
            mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
        }
        File jsonfile = new File(mCloudjsonpath);
        // A deleted file clears the cache. Because the cache is then null, the first call after
        // the file reappears reloads it whatever mLastUpdateTime holds.
        if (!jsonfile.exists()) {
            mAppRecommendationSettings = null;
        } else {
            long updateTime = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationModifyTime();
            // Example: a last load at 100 and a stored time of 250 give 100 < 250, so the file is
            // reparsed and 250 is recorded, and a later call that sees 250 reuses the cache. The
            // time is recorded even when parsing fails, but the still-null cache forces a retry on
            // the next call.
            if (mAppRecommendationSettings == null || mLastUpdateTime < updateTime) {
                updateAppRecommendation();
                mLastUpdateTime = updateTime;
            }
        }
        return mAppRecommendationSettings;
    }

    private void updateAppRecommendation() {
        File jsonfile = new File(mCloudjsonpath);
        try {
            InputStream inputStream = null;
            if (jsonfile.exists()) {
                inputStream = new FileInputStream(jsonfile);
            }

            if (inputStream != null) {
                String json;
                try {
                    json = IoUtils.readFully(inputStream);
                } finally {
                    inputStream.close();
                }
                // A null parse result keeps the previously cached settings, and read or parse
                // exceptions are only printed, so the cache is left as it was.
                AppRecommendationSettings appRecommendation = JsonUtil.parseObject(json, AppRecommendationSettings.class);
                if (appRecommendation != null) {
                    mAppRecommendationSettings = appRecommendation;
                    LogUtils.LOGD("AppRecommendationJsonParser", "AppRecommendationSettings updated..");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
