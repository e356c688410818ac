/*
 * Decides whether the downloaded app recommendation version file names a new version.
 * isRecommendationVersionChanged reads the JSON from the files directory, takes the MD5 from
 * AppRecommendationVersionBean and compares it with the last version stored in UpgradePreference.
 * When they differ it stores the new value, so the check also marks that version as seen.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import com.bellevo.spacemultiaccounts.upgrade.pref.UpgradePreference;
import com.bellevo.spacemultiaccounts.upgrade.util.IoUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.JsonUtil;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppRecommendationVersionJsonParser {
    private String mJsonPath;
    private static final String STORAGE_NAME = "appclone_cloud_app_recommendation_version.json";

    private static AppRecommendationVersionJsonParser sInstance = null;

    private AppRecommendationVersionJsonParser() {
        mJsonPath = AppUtils.getContext().getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public static AppRecommendationVersionJsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new AppRecommendationVersionJsonParser();
        }
        return sInstance;
    }

    /**
     * Returns true once for each change: with stored "a" and file "b", the first call returns true
     * and stores "b", and an immediate second call returns false. A missing file, a null parse
     * result or a null MD5 each return false without touching the preference.
     */
    public boolean isRecommendationVersionChanged() {
        boolean changed = false;
        if (mJsonPath != null) {
            File jsonFile = new File(mJsonPath);
            try {
                if (jsonFile.exists()) {
                    InputStream inputStream = new FileInputStream(jsonFile);
                    String json;
                    try {
                        json = IoUtils.readFully(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    AppRecommendationVersionBean versionBean = JsonUtil.parseObject(json, AppRecommendationVersionBean.class);
                    if (versionBean != null) {
                        String nextVersion = versionBean.getRecommendationVersion();
                        String curVersion = UpgradePreference.getInstance().getLastAppRecommendationVersion();
                        if (nextVersion != null) {
                            LogUtils.LOGD("AppRecommendationVersionJsonParser", "upgrade setting version: from " + curVersion + " to " + nextVersion);
                            // A stored version of null also counts as different, so the first
                            // non-null version read is reported as a change.
                            if (!nextVersion.equals(curVersion)) {
                                changed = true;
                                UpgradePreference.getInstance().setLastAppRecommendationVersion(nextVersion);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return changed;
    }
}
