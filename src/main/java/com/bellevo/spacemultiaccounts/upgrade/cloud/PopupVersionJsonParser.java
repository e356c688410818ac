/*
 * Checks, through a lazily made singleton, whether the saved popup-setting version file holds a
 * new version. It reads the JSON file from the app's files directory, parses it into a
 * PopupVersionBean and compares its MD5 with the value kept in UpgradePreference. When they
 * differ, the new value is stored, so a change is reported once and later calls return false until
 * the file changes again.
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

public class PopupVersionJsonParser {

    private String mJsonPath;
    private static final String TAG = "PopupVersionJsonParser";
    private static final String STORAGE_NAME = "appclone_cloud_popup_setting_version.json";
    private static PopupVersionJsonParser sInstance;

    private PopupVersionJsonParser() {
        // The path is fixed at construction, so the app context from AppUtils must exist by the
        // first getInstance call.
        mJsonPath = AppUtils.getContext().getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public static PopupVersionJsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new PopupVersionJsonParser();
        }
        return sInstance;
    }

    public boolean isUpgradeSettingVersionChanged() {
        boolean changed = false;
        if (mJsonPath != null) {
            File json = new File(mJsonPath);
            try {
                if (json.exists()) {
                    InputStream in = new FileInputStream(json);
                    String text;
                    try {
                        text = IoUtils.readFully(in);
                    } finally {
                        // Closes the stream even when reading fails.
                        in.close();
                    }
                    PopupVersionBean bean = JsonUtil.parseObject(text, PopupVersionBean.class);
                    if (bean != null) {
                        String upgradeSettingVersion = bean.getUpgradeSettingVersion();
                        String savedVersion = UpgradePreference.getInstance().getLastUpgradePopupSettingVersion();
                        if (upgradeSettingVersion != null) {
                            LogUtils.LOGD(TAG, "upgrade setting version: from " + savedVersion + " to " + upgradeSettingVersion);
                            // A saved value of null counts as changed, so the first version ever
                            // seen returns true.
                            changed = !upgradeSettingVersion.equals(savedVersion);
                            if (changed) {
                                UpgradePreference.getInstance().setLastUpgradePopupSettingVersion(upgradeSettingVersion);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Read errors are only logged, and the method then returns false.
                e.printStackTrace();
            }
        }
        return changed;
    }
}
