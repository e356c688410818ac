/*
 * Reads a version JSON file from the app's files directory and reports whether its upgrade-setting
 * version differs from the one saved in UpgradePreference. On a change it saves the new value, so
 * a second call on the same file returns false. The singleton is created lazily on first use
 * through the application context.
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

public class VersionJsonParser {

    private static final String STORAGE_NAME = "appclone_cloud_setting_version.json";

    private String mJsonPath;

    private static VersionJsonParser sInstance;

    private VersionJsonParser() {
        mJsonPath = AppUtils.getContext().getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public static VersionJsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new VersionJsonParser();
        }
        return sInstance;
    }

    /**
     * 升级设置版本是否发生了改变
     *
     * @return 已改变放回true，否则返回false
     */
    public boolean isUpgradeSettingVersionChanged() {
        // The result stays false when the file is missing, the parse yields null, the version
        // string is null, or an IOException occurs.
        boolean changed = false;
        if (mJsonPath != null) {
            File file = new File(mJsonPath);
            try {
                InputStream inputStream = null;
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                } else {
                    return false;
                }
                String json;
                try {
                    json = IoUtils.readFully(inputStream);
                } finally {
                    inputStream.close();
                }
                VersionBean version = JsonUtil.parseObject(json, VersionBean.class);
                if (version != null) {
                    String settingVersion = version.getUpgradeSettingVersion();
                    // The stored value may be null on first use; equals then returns false, so a
                    // file version "abc" counts as changed and is saved.
                    String lastSettingVersion = UpgradePreference.getInstance().getLastUpgradeSettingVersion();
                    if (settingVersion != null) {
                        LogUtils.LOGD("VersionJsonParser", "upgrade setting version: from "
                                + lastSettingVersion + " to " + settingVersion);
                        if (!settingVersion.equals(lastSettingVersion)) {
                            changed = true;
                            // Saving here consumes the change: only the first caller to observe a
                            // new version gets true.
                            UpgradePreference.getInstance().setLastUpgradeSettingVersion(settingVersion);
                        }
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught here; other exceptions thrown while parsing reach the
                // caller.
                e.printStackTrace();
            }
        }
        return changed;
    }


}
