/*
 * Keeps the upgrade module's check stamps in the private SharedPreferences file
 * upgrade_common_preferences, reached through AppUtils' context on every call. Each pulled file
 * has a pair of values, its modify time and its length, under separate keys. Every setter writes
 * with apply(). Missing keys read as 0 for longs, false for the Wi-Fi state and -1 for the network
 * id.
 */
package com.bellevo.spacemultiaccounts.upgrade.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellevo.spacemultiaccounts.utils.AppUtils;

/**
 * The upgrade module's common preferences: the server stamps (modify time, length) of the pulled
 * version files and the recommendation file, the last upgrade dialog time and the user's saved
 * Wi-Fi state.
 */
public class CommonPreferencesManager {
    /**
     * The stored data lives under this file name; renaming it leaves earlier values behind and
     * every getter returns its default.
     */
    private static final String PREF_NAME = "upgrade_common_preferences";

    /**
     * The key strings are the names on disk; changing one loses its stored value. Each getter and
     * setter pair uses exactly one key.
     */
    private static final String KEY_LAST_CHECK_VERSION_MODIFY_TIME = "last_check_version_modify_time";
    private static final String KEY_LAST_CHECK_VERSION_FILE_LENGTH = "last_check_version_file_length";
    private static final String KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME = "last_check_popup_version_modify_time";
    private static final String KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH = "last_check_popup_version_file_length";
    /**
     * The two recommendation pairs are separate: the *_VERSION_* keys here and the plain
     * recommendation keys below never share a value.
     */
    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME = "last_check_app_recommendation_version_modify_time";
    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH = "last_check_app_recommendation_version_file_length";
    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME = "last_check_app_recommendation_modify_time";
    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH = "last_check_app_recommendation_file_length";
    private static final String KEY_LAST_UPGRADE_DIALOG_SHOW_TIME = "last_upgrade_dialog_show_time";
    private static final String KEY_USER_WIFI_STATE = "user_wifi_state";
    private static final String KEY_USER_WIFI_NETWORK_ID = "user_wifi_network_id";

    /**
     * The instance holds no state of its own; everything lives in the preference file.
     */
    private static CommonPreferencesManager sInstance;

    private CommonPreferencesManager() {
    }

    public static synchronized CommonPreferencesManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommonPreferencesManager();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        // The Context is looked up on every call, so this class keeps no Context field; the
        // framework caches SharedPreferences per name, so repeated calls reach the same object.
        return AppUtils.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private long getLong(String key) {
        // A missing key reads as 0, so a time or length that was never recorded looks the same as
        // a stored 0.
        return getPreferences().getLong(key, 0L);
    }

    private void putLong(String key, long value) {
        // apply() updates the in-memory copy at once, so the next read sees the new value, and it
        // writes to disk in the background.
        getPreferences().edit().putLong(key, value).apply();
    }

    public long getLastCheckVersionModifyTime() {
        return getLong(KEY_LAST_CHECK_VERSION_MODIFY_TIME);
    }

    public void setLastCheckVersionModifyTime(long time) {
        putLong(KEY_LAST_CHECK_VERSION_MODIFY_TIME, time);
    }

    public long getLastCheckVersionFileLength() {
        return getLong(KEY_LAST_CHECK_VERSION_FILE_LENGTH);
    }

    public void setLastCheckVersionFileLength(long length) {
        putLong(KEY_LAST_CHECK_VERSION_FILE_LENGTH, length);
    }

    public long getLastCheckPopupVersionModifyTime() {
        return getLong(KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME);
    }

    public void setLastCheckPopupVersionModifyTime(long time) {
        putLong(KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME, time);
    }

    public long getLastCheckPopupVersionFileLength() {
        return getLong(KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH);
    }

    public void setLastCheckPopupVersionFileLength(long length) {
        putLong(KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH, length);
    }

    public long getLastCheckAppRecommendationVersionModifyTime() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME);
    }

    public void setLastCheckAppRecommendationVersionModifyTime(long time) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME, time);
    }

    public long getLastCheckAppRecommendationVersionFileLength() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH);
    }

    public void setLastCheckAppRecommendationVersionFileLength(long length) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH, length);
    }

    public long getLastCheckAppRecommendationModifyTime() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME);
    }

    public void setLastCheckAppRecommendationModifyTime(long time) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME, time);
    }

    public long getLastCheckAppRecommendationFileLength() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH);
    }

    public void setLastCheckAppRecommendationFileLength(long length) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH, length);
    }

    /**
     * 0 until the dialog has been shown once.
     */
    public long getLastUpgradeDialogShowTime() {
        return getLong(KEY_LAST_UPGRADE_DIALOG_SHOW_TIME);
    }

    public void setLastUpgradeDialogShowTime(long time) {
        putLong(KEY_LAST_UPGRADE_DIALOG_SHOW_TIME, time);
    }

    public boolean getUserWifiState() {
        // false until setUserWifiState has stored a value.
        return getPreferences().getBoolean(KEY_USER_WIFI_STATE, false);
    }

    public void setUserWifiState(boolean enabled) {
        getPreferences().edit().putBoolean(KEY_USER_WIFI_STATE, enabled).apply();
    }

    /**
     * -1 when no network id was saved.
     */
    public int getUserWifiNetWorkId() {
        return getPreferences().getInt(KEY_USER_WIFI_NETWORK_ID, -1);
    }

    public void setUserWifiNetworkId(int networkId) {
        // Stored with putInt, so it must be read with getInt as above; reading it as another type
        // fails.
        getPreferences().edit().putInt(KEY_USER_WIFI_NETWORK_ID, networkId).apply();
    }
}
