/*
 * Loads the popup upgrade settings from a JSON file in the app's private files directory and
 * caches the parsed object in a lazily created singleton. getUpgradPopupSettings is the entry
 * point: it checks that the file exists, calls updateUpgradeSetting to parse it when needed, and
 * returns the cached result. A missing file clears the cache and yields null. A failed read or
 * parse leaves the previous value in place.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.util.IoUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.JsonUtil;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class UpgradePopupJsonParser {

    private static final String STORAGE_NAME = "appclone_cloud_popup_upgrade_setting.json";

    private String mCloudjsonpath = null;
    /**
     * Shared cache read and written by both methods; null means nothing has been parsed yet or the
     * file has gone.
     */
    public PopupUpgradeSettings mPopupUpgradeSettings = null;
    private static UpgradePopupJsonParser mInstance;

    /**
     * The path is built once from the context's files directory, so later calls never touch the
     * context again.
     */
    private UpgradePopupJsonParser(Context context) {
        mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    /**
     * Synchronized so that two threads racing on the first call still create only one instance.
     */
    public static synchronized UpgradePopupJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradePopupJsonParser(AppUtils.getContext());
        }
        return mInstance;
    }


    public PopupUpgradeSettings getUpgradPopupSettings() {
        File jsonFile = new File(mCloudjsonpath);
        if (mCloudjsonpath != null && jsonFile.exists()) {
            // Age in milliseconds; the limit below is 1*24*3600*1000 = 86,400,000. A file modified
            // two hours ago (7,200,000) is re-parsed on every call until it passes that age.
            long fileAge = System.currentTimeMillis() - jsonFile.lastModified();
            // Re-read the settings when none are loaded or the file was written within the last
            // day (a fresh download); an older file keeps the cached settings
            if (mPopupUpgradeSettings == null || fileAge < 1 * 24 * 3600 * 1000) {
                updateUpgradeSetting();
            }
            return mPopupUpgradeSettings;
        } else {
            // Drops stale settings so callers see null once the file is removed.
            mPopupUpgradeSettings = null;
            return mPopupUpgradeSettings;
        }
    }

    private void updateUpgradeSetting() {
        File file = new File(mCloudjsonpath);
        try {
            InputStream inputStream = null;
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
            if (inputStream != null) {
                String json;
                try {
                    json = IoUtils.readFully(inputStream);
                } finally {
                    inputStream.close();
                }
                // A null parse result keeps the previously cached settings rather than wiping
                // them.
                PopupUpgradeSettings newVersion = JsonUtil.parseObject(json, PopupUpgradeSettings.class);
                if (newVersion != null) {
                    mPopupUpgradeSettings = newVersion;
                    LogUtils.LOGD("UpgradePopupJsonParser", "AppUpgradeBean updated..");
                }
            }
        } catch (Exception e) {
            // Any exception, from I/O or parsing, is only printed, so the caller gets whatever was
            // cached before.
            e.printStackTrace();
        }
    }

}
