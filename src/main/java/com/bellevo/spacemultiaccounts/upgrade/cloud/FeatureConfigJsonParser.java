/*
 * Reads the cached feature config JSON from the app's files directory into a FeatureConfigBean and
 * keeps the last good result. getInstance creates the single parser. getFeatureConfig resolves the
 * path and either clears the cache or reloads it, and updateFeatureConfig reads and parses the
 * file into mFeatureConfigBean.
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

public class FeatureConfigJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_feature_config.json";
    private String mCloudjsonpath = null;
    private static FeatureConfigJsonParser mInstance = null;
    public FeatureConfigBean mFeatureConfigBean = null;

    private FeatureConfigJsonParser(Context context) {
        if (context.getFilesDir() != null) {
            mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
        }
    }

    public synchronized static FeatureConfigJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new FeatureConfigJsonParser(AppUtils.getContext());
        }
        return mInstance;
    }

    public FeatureConfigBean getFeatureConfig() {
        // The path stays null if getFilesDir returned null at construction; it is retried on each
        // call, and null is returned until the directory exists.
        if (mCloudjsonpath == null) {
            Context context = AppUtils.getContext();
            if (context.getFilesDir() == null) {
                return null;
            }
            mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
        }
        File jsonfile = new File(mCloudjsonpath);
        // There is no modify-time check here, so every call with the file present rereads and
        // reparses it; a missing file clears the cached bean.
        if (!jsonfile.exists()) {
            mFeatureConfigBean = null;
        } else {
            updateFeatureConfig();
        }
        return mFeatureConfigBean;
    }

    private void updateFeatureConfig() {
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
                // A null parse result keeps the previous bean, and any exception is printed and
                // leaves it unchanged, so a file that fails to parse yields the last good config.
                FeatureConfigBean beans = JsonUtil.parseObject(json, FeatureConfigBean.class);
                if (beans != null) {
                    mFeatureConfigBean = beans;
                    LogUtils.LOGD("FeatureConfigJsonParser", "FeatureConfigBean updated..");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
