/*
 * Keeps upgrade state in the private SharedPreferences file upgrade_preferences, reached through
 * AppUtils' context on every call. Strings default to null and longs to 0, so callers can tell a
 * value that was never set from a stored one. Every setter writes with apply(), so the new value
 * is readable at once and reaches disk in the background.
 */
package com.bellevo.spacemultiaccounts.upgrade.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellevo.spacemultiaccounts.utils.AppUtils;

/**
 * Upgrade state: the last seen versions (MD5) of the pulled settings, the server stamps of the
 * pulled upgrade and popup setting files, and the time of the last automatic download try.
 */
public class UpgradePreference {
    private static final String PREF_NAME = "upgrade_preferences";

    /**
     * These key strings are the names on disk; changing one loses its stored value.
     */
    private static final String KEY_LAST_UPGRADE_SETTING_VERSION = "last_upgrade_setting_version";
    private static final String KEY_LAST_UPGRADE_POPUP_SETTING_VERSION = "last_upgrade_popup_setting_version";
    private static final String KEY_LAST_APP_RECOMMENDATION_VERSION = "last_app_recommendation_version";
    /**
     * The server modify time and content length keys form one pair for the upgrade setting file;
     * the POPUP keys form a second pair for the popup file.
     */
    private static final String KEY_LAST_SERVER_MODIFY_TIME = "last_server_modify_time";
    private static final String KEY_LAST_SERVER_CONTENT_LENGTH = "last_server_content_length";
    private static final String KEY_LAST_POPUP_SERVER_MODIFY_TIME = "last_popup_server_modify_time";
    private static final String KEY_LAST_POPUP_SERVER_CONTENT_LENGTH = "last_popup_server_content_length";
    private static final String KEY_LAST_START_UPGRADE_TIME = "last_start_upgrade_time";

    /**
     * The instance holds no state of its own; everything lives in the preference file.
     */
    private static UpgradePreference sInstance;

    private UpgradePreference() {
    }

    public static synchronized UpgradePreference getInstance() {
        if (sInstance == null) {
            sInstance = new UpgradePreference();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return AppUtils.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // A null default means a version that was never stored compares unequal to any version a
        // caller reads.
        return getPreferences().getString(key, null);
    }

    private void putString(String key, String value) {
        // Passing null removes the key, because Editor.putString treats null as remove, so the
        // getter returns null again.
        getPreferences().edit().putString(key, value).apply();
    }

    private long getLong(String key) {
        // A missing key reads as 0, the same as a stored 0.
        return getPreferences().getLong(key, 0L);
    }

    private void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * Null until a version was seen.
     */
    public String getLastUpgradeSettingVersion() {
        return getString(KEY_LAST_UPGRADE_SETTING_VERSION);
    }

    public void setLastUpgradeSettingVersion(String version) {
        putString(KEY_LAST_UPGRADE_SETTING_VERSION, version);
    }

    public String getLastUpgradePopupSettingVersion() {
        return getString(KEY_LAST_UPGRADE_POPUP_SETTING_VERSION);
    }

    public void setLastUpgradePopupSettingVersion(String version) {
        putString(KEY_LAST_UPGRADE_POPUP_SETTING_VERSION, version);
    }

    public String getLastAppRecommendationVersion() {
        return getString(KEY_LAST_APP_RECOMMENDATION_VERSION);
    }

    public void setLastAppRecommendationVersion(String version) {
        putString(KEY_LAST_APP_RECOMMENDATION_VERSION, version);
    }

    /**
     * This stamp is stored together with getLastServerContentLength for the same file, and the two
     * are set by separate calls.
     */
    public long getLastServerModifyTime() {
        return getLong(KEY_LAST_SERVER_MODIFY_TIME);
    }

    public void setLastServerModifyTime(long time) {
        putLong(KEY_LAST_SERVER_MODIFY_TIME, time);
    }

    public long getLastServerContentLength() {
        return getLong(KEY_LAST_SERVER_CONTENT_LENGTH);
    }

    public void setLastServerContentLength(long length) {
        putLong(KEY_LAST_SERVER_CONTENT_LENGTH, length);
    }

    /**
     * This stamp is stored together with getLastPopupServerContentLength for the popup file and
     * kept apart from the upgrade file's pair.
     */
    public long getLastPopupServerModifyTime() {
        return getLong(KEY_LAST_POPUP_SERVER_MODIFY_TIME);
    }

    public void setLastPopupServerModifyTime(long time) {
        putLong(KEY_LAST_POPUP_SERVER_MODIFY_TIME, time);
    }

    public long getLastPopupServerContentLength() {
        return getLong(KEY_LAST_POPUP_SERVER_CONTENT_LENGTH);
    }

    public void setLastPopupServerContentLength(long length) {
        putLong(KEY_LAST_POPUP_SERVER_CONTENT_LENGTH, length);
    }

    /**
     * 0 until UpgradeService first tried an automatic download.
     */
    public long getLastStartUpgradeTime() {
        return getLong(KEY_LAST_START_UPGRADE_TIME);
    }

    public void setLastStartUpgradeTime(long time) {
        // The time is stored as given; this class never reads the clock itself.
        putLong(KEY_LAST_START_UPGRADE_TIME, time);
    }
}
