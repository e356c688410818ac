/*
 * Keeps every setting of the app in one private SharedPreferences file, reached through small
 * typed get/put helpers that all other accessors funnel into. Per-package keys are a prefix plus
 * the package name, per-account keys add "_" and the account name, and global settings use fixed
 * keys. The clone-app and locked-app lists are not stored as lists: each call rebuilds them by
 * scanning all entries for a prefix whose value is true. Several public names are views over one
 * key; isCloneEnabled, isMonitorTarget and canShowNotification, for example, all read the
 * clone-app flag. Writes go through apply(), so a later read in the same process sees the new
 * value at once.
 */
package com.bellevo.spacemultiaccounts.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.monitor.AccountInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's settings, kept in one SharedPreferences file. Per-package flags are stored under a
 * key prefix followed by the package name; the package lists (clone apps, locked apps) are read
 * back from those same flags, so every name reads the key its setter writes.
 */
public class PrefUtils {
    /**
     * Every read and write uses this file name; changing it would leave all stored settings behind
     * in the old file.
     */
    private static final String PREF_NAME = "appclone_settings";

    // per-package flags: prefix + package name
    private static final String KEY_APP_ENABLED = "key_app_enabled_";
    /**
     * getPackagesWithFlag matches keys with startsWith, so the enabled and cloned prefixes must
     * not be the start of any other key here; none of the listed keys starts with either of them.
     */
    private static final String KEY_APP_CLONED = "key_app_cloned_";
    private static final String KEY_APP_PENDING = "key_app_pending_";
    private static final String KEY_APP_REMOVED = "key_app_removed_";
    private static final String KEY_SHORTCUT_PENDING = "key_shortcut_pending_";
    private static final String KEY_SHORTCUT_ADDED = "key_shortcut_added_";
    private static final String KEY_ASSOCIATE_HANDLED = "key_associate_handled_";
    private static final String KEY_LAUNCHED = "key_launched_";
    private static final String KEY_PACKAGE_UPDATED = "key_package_updated_";
    private static final String KEY_FIRST_SWITCH = "key_first_switch_";
    private static final String KEY_NOTIFICATION_BADGE = "key_notification_badge_";
    private static final String KEY_NOTIFY_BAR_ENABLED = "key_notify_bar_enabled_";
    private static final String KEY_NOTIFY_BAR_ALLOWED = "key_notify_bar_allowed_";
    private static final String KEY_ACCOUNT_SUPPORTED = "key_account_supported_";
    private static final String KEY_QUICK_SWITCH_TARGET = "key_quick_switch_target_";
    // per-account values: prefix + package name + "_" + account name
    private static final String KEY_AVATAR_URI = "key_avatar_uri_";
    /**
     * Per-account keys join the parts with "_", e.g. "key_account_icon_url_" + "com.example.app" +
     * "_" + "acct1" gives "key_account_icon_url_com.example.app_acct1".
     */
    private static final String KEY_ACCOUNT_ICON_URL = "key_account_icon_url_";

    // global values
    private static final String KEY_GLOBAL_NOTIFY_BAR = "key_global_notify_bar_enabled";
    /**
     * Read with a default of true, so the quick-switch window is on until the user turns it off.
     */
    private static final String KEY_QUICK_SWITCH = "key_quick_switch_enabled";
    private static final String KEY_APP_LOCK_ENABLED = "key_app_lock_enabled";
    /**
     * An empty stored password is read as "no PIN" by isPinEnabled.
     */
    private static final String KEY_APP_LOCK_PASSWORD = "key_app_lock_password";
    private static final String KEY_SAFE_QUESTION = "key_safe_question";
    private static final String KEY_SAFE_ANSWER = "key_safe_answer";
    private static final String KEY_RESET_PASSWORD_PENDING = "key_reset_password_pending";
    /**
     * Read with a default of -1, which getKillDelayOption documents as "never kill".
     */
    private static final String KEY_KILL_DELAY_OPTION = "key_kill_delay_option";
    private static final String KEY_PRIVATE_GUIDE_FINISHED = "key_private_guide_finished";
    private static final String KEY_PRIVATE_TAB_ACTIVE = "key_private_tab_active";
    private static final String KEY_SCREEN_ON = "key_screen_on";
    private static final String KEY_SCREEN_LOCKED = "key_screen_locked";
    private static final String KEY_SHOW_GUIDE = "key_show_guide";
    /**
     * This count and the time below are written in one edit by recordGuideShown.
     */
    private static final String KEY_GUIDE_SHOWN_COUNT = "key_guide_shown_count";
    private static final String KEY_GUIDE_SHOWN_TIME = "key_guide_shown_time";
    private static final String KEY_LISTENER_GUIDE_SHOWN_COUNT = "key_listener_guide_shown_count";
    private static final String KEY_LISTENER_GUIDE_SHOWN_TIME = "key_listener_guide_shown_time";
    private static final String KEY_RATED = "key_rated";
    private static final String KEY_APP_COUNT = "key_app_count";
    private static final String KEY_CLEAN_PENDING = "key_clean_pending";
    /**
     * Written only when the clean flag is cleared in setCleanPending; it stays 0 until the first
     * such call.
     */
    private static final String KEY_LAST_CLEAN_TIME = "key_last_clean_time";
    private static final String KEY_LAST_UPGRADE_CHECK_TIME = "key_last_upgrade_check_time";
    private static final String KEY_SHORTCUT_CREATED = "key_shortcut_created";
    private static final String KEY_VERSION_NAME = "key_version_name";
    private static final String KEY_TOAST_PENDING = "key_toast_pending";

    /** The package whose accounts tell whether the user has signed in to Google. */
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Fetches the file through the application context from AppUtils, so callers need no Context;
     * the platform returns the same cached instance for the same name within a process.
     */
    private static SharedPreferences getPrefs() {
        return AppUtils.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /* ================= generic ================= */

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory copy before returning and writes to disk in the
        // background, so the next get sees the value but no disk error is reported to the caller.
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    /**
     * The long accessors stay private; only the clean time and the upgrade-check time use them.
     */
    private static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    private static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    /** Packages whose flag under the prefix is true, in name order. */
    private static List<String> getPackagesWithFlag(String prefix) {
        // Built fresh on each call from a snapshot of all entries, so it reflects every flag
        // written so far through apply().
        List<String> packages = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            // Keeps only keys with the prefix whose value is Boolean TRUE; a flag set to false, or
            // a non-boolean value, is left out.
            if (entry.getKey().startsWith(prefix) && Boolean.TRUE.equals(entry.getValue())) {
                // Strips the prefix to recover the package, e.g. "key_app_enabled_com.example.app"
                // = true yields "com.example.app".
                packages.add(entry.getKey().substring(prefix.length()));
            }
        }
        // Natural String order, so the result is sorted by package name rather than by when the
        // flag was set.
        Collections.sort(packages);
        return packages;
    }

    /* ================= clone apps (enabled for cloning) ================= */

    public static boolean isAppEnabled(String pkg) {
        return getBoolean(KEY_APP_ENABLED + pkg, false);
    }

    public static void setAppEnabled(String pkg, boolean enabled) {
        putBoolean(KEY_APP_ENABLED + pkg, enabled);
    }

    /** The packages enabled for cloning. */
    public static List<String> getCloneApps() {
        // Reads the same keys that setAppEnabled writes, so enabling or disabling a package
        // changes this list on the next call.
        return getPackagesWithFlag(KEY_APP_ENABLED);
    }

    /** Cloning is on for the package (the clone-app flag). */
    public static boolean isCloneEnabled(String pkg) {
        return isAppEnabled(pkg);
    }

    /** The app monitor watches the packages enabled for cloning. */
    public static boolean isMonitorTarget(String pkg) {
        return isAppEnabled(pkg);
    }

    /** Notifications are shown for the packages enabled for cloning. */
    public static boolean canShowNotification(String pkg) {
        return isAppEnabled(pkg);
    }

    /* ================= private clones (locked apps) ================= */

    public static void setCloned(String pkg, boolean cloned) {
        putBoolean(KEY_APP_CLONED + pkg, cloned);
    }

    public static boolean isCloned(String pkg) {
        return getBoolean(KEY_APP_CLONED + pkg, false);
    }

    /** The private clones, which the app lock guards. */
    public static List<String> getLockedApps() {
        // Reads the flags written by setCloned.
        return getPackagesWithFlag(KEY_APP_CLONED);
    }

    /** A clone of the package was made, as a clone app or as a private clone. */
    public static boolean isPluginInstalled(String pkg) {
        // True when either the clone-app flag or the private-clone flag is set.
        return isAppEnabled(pkg) || isCloned(pkg);
    }

    /* ================= per-package state ================= */

    /**
     * The app's associate app is still to be cloned along with it: true for an app never
     * removed; adding a removed app again clears it.
     */
    public static boolean isAppPending(String pkg) {
        // Defaults to true: a package with no stored value counts as pending, and only an explicit
        // setAppPending(pkg, false) clears it.
        return getBoolean(KEY_APP_PENDING + pkg, true);
    }

    public static void setAppPending(String pkg, boolean pending) {
        putBoolean(KEY_APP_PENDING + pkg, pending);
    }

    public static boolean isAppRemoved(String pkg) {
        return getBoolean(KEY_APP_REMOVED + pkg, false);
    }

    public static void setAppRemoved(String pkg, boolean removed) {
        putBoolean(KEY_APP_REMOVED + pkg, removed);
    }

    public static void setAppShortcutPending(String pkg, boolean pending) {
        putBoolean(KEY_SHORTCUT_PENDING + pkg, pending);
    }

    public static boolean isShortcutAdded(String pkg) {
        return getBoolean(KEY_SHORTCUT_ADDED + pkg, false);
    }

    public static void setShortcutAdded(String pkg, boolean added) {
        putBoolean(KEY_SHORTCUT_ADDED + pkg, added);
    }

    public static void setAssociateHandled(String pkg, boolean handled) {
        putBoolean(KEY_ASSOCIATE_HANDLED + pkg, handled);
    }

    public static boolean hasLaunched(String pkg) {
        return getBoolean(KEY_LAUNCHED + pkg, false);
    }

    public static void setLaunched(String pkg, boolean launched) {
        putBoolean(KEY_LAUNCHED + pkg, launched);
    }

    public static boolean isPackageUpdated(String pkg) {
        return getBoolean(KEY_PACKAGE_UPDATED + pkg, false);
    }

    public static void setPackageUpdated(String pkg, boolean updated) {
        putBoolean(KEY_PACKAGE_UPDATED + pkg, updated);
    }

    public static boolean isFirstSwitch(String pkg) {
        return getBoolean(KEY_FIRST_SWITCH + pkg, false);
    }

    public static void setFirstSwitch(String pkg, boolean switched) {
        putBoolean(KEY_FIRST_SWITCH + pkg, switched);
    }

    /* ================= badges ================= */

    public static void setNotificationBadge(String pkg, boolean show) {
        putBoolean(KEY_NOTIFICATION_BADGE + pkg, show);
    }

    public static boolean hasNotificationBadge(String pkg) {
        return getBoolean(KEY_NOTIFICATION_BADGE + pkg, false);
    }

    /** The second account's badge: the clone has an unread notification. */
    public static boolean isBadgeVisible(String pkg) {
        // Reads only the notification flag; unlike shouldShowBadge, a pending update does not show
        // this badge.
        return hasNotificationBadge(pkg);
    }

    /** The grid cell's badge: an unread notification or an update not yet opened. */
    public static boolean shouldShowBadge(String pkg) {
        // Either source turns the badge on, e.g. no unread notification but an update not yet
        // opened still shows it.
        return hasNotificationBadge(pkg) || isPackageUpdated(pkg);
    }

    /* ================= notification bar ================= */

    public static boolean isGlobalNotifyBarEnabled() {
        // Defaults to true, so the notification bar is on globally until switched off.
        return getBoolean(KEY_GLOBAL_NOTIFY_BAR, true);
    }

    public static void setGlobalNotifyBarEnabled(boolean enabled) {
        putBoolean(KEY_GLOBAL_NOTIFY_BAR, enabled);
    }

    public static boolean isNotifyBarEnabled(String pkg) {
        // Per-package, with a default of true for a package that was never set.
        return getBoolean(KEY_NOTIFY_BAR_ENABLED + pkg, true);
    }

    public static boolean isNotifyBarAllowed(String pkg) {
        return getBoolean(KEY_NOTIFY_BAR_ALLOWED + pkg, true);
    }

    /* ================= accounts ================= */

    public static boolean isAccountSupported(String pkg) {
        // Defaults to true for packages with no stored value.
        return getBoolean(KEY_ACCOUNT_SUPPORTED + pkg, true);
    }

    /** Accounts are counted only for packages whose accounts the sandbox can report. */
    public static boolean needsAccountCheck(String pkg) {
        // Both conditions must hold: the stored flag is not false and the package is absent from
        // AppCloneManager's unsupported set.
        return isAccountSupported(pkg)
                && !AppCloneManager.getInstance().getUnsupportedPackages().contains(pkg);
    }

    /** Signed in once a Google account has been recorded. */
    public static boolean isLoggedIn() {
        // Counts the accounts AccountUtils holds for the Google services package; any count above
        // 0 counts as signed in.
        return AccountUtils.getAccountCount(GMS_PACKAGE) > 0;
    }

    public static String getAccountIconUrl(String pkg, String accountName) {
        // Returns "" when no URL was stored for this package and account.
        return getString(KEY_ACCOUNT_ICON_URL + pkg + "_" + accountName, "");
    }

    public static void setAccountIconUrl(String pkg, String accountName, String url) {
        putString(KEY_ACCOUNT_ICON_URL + pkg + "_" + accountName, url);
    }

    public static String getAvatarUri(String pkg, String accountName) {
        return getString(KEY_AVATAR_URI + pkg + "_" + accountName, "");
    }

    public static void setAvatarUri(String pkg, String accountName, String uri) {
        putString(KEY_AVATAR_URI + pkg + "_" + accountName, uri);
    }

    /** The downloaded avatar of the account with this id, or "". */
    public static String getAvatarPath(String pkg, String userId) {
        // Resolves the account id to its name first, because avatar keys are stored by account
        // name, not by id.
        AccountInfo account = findAccount(pkg, userId);
        return account == null ? "" : getAvatarUri(pkg, account.getAccountName());
    }

    /** The shown name of the account with this id, or "". */
    public static String getNickname(String pkg, String userId) {
        AccountInfo account = findAccount(pkg, userId);
        // The nickname comes from AccountUtils by account name, not from this file.
        return account == null ? "" : AccountUtils.getDisplayName(account.getAccountName());
    }

    private static AccountInfo findAccount(String pkg, String userId) {
        for (AccountInfo info : AccountUtils.getAccounts(pkg)) {
            // Linear scan that returns the first match; TextUtils.equals also treats two nulls as
            // equal.
            if (TextUtils.equals(info.getAccountId(), userId)) {
                return info;
            }
        }
        // No account of the package has this id; both callers turn this into "".
        return null;
    }

    /* ================= quick switch (account selection window) ================= */

    public static boolean isQuickSwitchEnabled() {
        return getBoolean(KEY_QUICK_SWITCH, true);
    }

    public static void setQuickSwitchEnabled(boolean enabled) {
        putBoolean(KEY_QUICK_SWITCH, enabled);
    }

    public static boolean isQuickSwitchTarget(String pkg) {
        // Defaults to true, so every package is a quick-switch target until it is set false.
        return getBoolean(KEY_QUICK_SWITCH_TARGET + pkg, true);
    }

    public static void setQuickSwitchTarget(String pkg, boolean target) {
        putBoolean(KEY_QUICK_SWITCH_TARGET + pkg, target);
    }

    /* ================= app lock ================= */

    public static boolean isAppLockEnabled() {
        // Defaults to true, so the app lock counts as on before the user changes it.
        return getBoolean(KEY_APP_LOCK_ENABLED, true);
    }

    public static void setAppLockEnabled(boolean enabled) {
        putBoolean(KEY_APP_LOCK_ENABLED, enabled);
    }

    /** The private tab is locked by the same app-lock switch. */
    public static boolean isPrivateLockEnabled() {
        // No separate key: toggling the app lock also toggles the private-tab lock.
        return isAppLockEnabled();
    }

    public static String getAppLockPassword() {
        return getString(KEY_APP_LOCK_PASSWORD, "");
    }

    public static void setAppLockPassword(String password) {
        putString(KEY_APP_LOCK_PASSWORD, password);
    }

    /** A PIN (the app-lock password) has been set. */
    public static boolean isPinEnabled() {
        // A null or empty stored password both count as no PIN.
        return !TextUtils.isEmpty(getAppLockPassword());
    }

    public static String getSafeQuestion() {
        return getString(KEY_SAFE_QUESTION, "");
    }

    public static String getSafeAnswer() {
        return getString(KEY_SAFE_ANSWER, "");
    }

    public static void setSafeQuestion(String question, String answer) {
        // Question and answer go into one edit, so they are applied together and isSafeQuestionSet
        // sees both or neither from this call.
        getPrefs().edit().putString(KEY_SAFE_QUESTION, question)
                .putString(KEY_SAFE_ANSWER, answer).apply();
    }

    public static boolean isSafeQuestionSet() {
        // Both values must be non-empty; a question without an answer counts as not set.
        return !TextUtils.isEmpty(getSafeQuestion()) && !TextUtils.isEmpty(getSafeAnswer());
    }

    public static void setResetPasswordPending(boolean pending) {
        putBoolean(KEY_RESET_PASSWORD_PENDING, pending);
    }

    /** -1: never kill; otherwise an option of AppUtils.getKillDelay. */
    public static int getKillDelayOption() {
        // Other values are options for AppUtils.getKillDelay.
        return getInt(KEY_KILL_DELAY_OPTION, -1);
    }

    public static void setKillDelayOption(int option) {
        putInt(KEY_KILL_DELAY_OPTION, option);
    }

    /* ================= private tab ================= */

    public static boolean isPrivateGuideFinished() {
        return getBoolean(KEY_PRIVATE_GUIDE_FINISHED, false);
    }

    public static void setPrivateGuideFinished(boolean finished) {
        putBoolean(KEY_PRIVATE_GUIDE_FINISHED, finished);
    }

    public static void setPrivateTabActive(boolean active) {
        putBoolean(KEY_PRIVATE_TAB_ACTIVE, active);
    }

    /* ================= screen ================= */

    public static void setScreenOn(boolean on) {
        putBoolean(KEY_SCREEN_ON, on);
    }

    public static void setScreenLocked(boolean locked) {
        putBoolean(KEY_SCREEN_LOCKED, locked);
    }

    /* ================= guides and prompts ================= */

    public static void setShowGuide(boolean show) {
        putBoolean(KEY_SHOW_GUIDE, show);
    }

    public static void recordGuideShown() {
        // Reads the current count and writes count + 1 with the current time in one edit, e.g. a
        // stored 2 becomes 3.
        getPrefs().edit().putInt(KEY_GUIDE_SHOWN_COUNT, getInt(KEY_GUIDE_SHOWN_COUNT, 0) + 1)
                .putLong(KEY_GUIDE_SHOWN_TIME, System.currentTimeMillis()).apply();
    }

    public static void recordNotificationListenerGuideShown() {
        // Same pattern as recordGuideShown, kept under the notification-listener guide's own keys.
        getPrefs().edit()
                .putInt(KEY_LISTENER_GUIDE_SHOWN_COUNT, getInt(KEY_LISTENER_GUIDE_SHOWN_COUNT, 0) + 1)
                .putLong(KEY_LISTENER_GUIDE_SHOWN_TIME, System.currentTimeMillis()).apply();
    }

    public static void setRated(boolean rated) {
        putBoolean(KEY_RATED, rated);
    }

    public static boolean isToastPending() {
        // Defaults to false when nothing was stored.
        return getBoolean(KEY_TOAST_PENDING, false);
    }

    public static void setToastPending(boolean pending) {
        putBoolean(KEY_TOAST_PENDING, pending);
    }

    /* ================= home screen ================= */

    public static int getAppCount() {
        // Returns 0 until a count has been stored.
        return getInt(KEY_APP_COUNT, 0);
    }

    public static void setAppCount(int count) {
        putInt(KEY_APP_COUNT, count);
    }

    public static long getLastCleanTime() {
        return getLong(KEY_LAST_CLEAN_TIME, 0L);
    }

    /** Clearing the pending clean records now as the time of the last clean. */
    public static void setCleanPending(boolean pending) {
        // The pending flag and, when cleared, the clean time share one editor, so they are applied
        // together.
        SharedPreferences.Editor editor = getPrefs().edit().putBoolean(KEY_CLEAN_PENDING, pending);
        // Only clearing the flag stamps the time; setting it to true leaves the last clean time
        // unchanged.
        if (!pending) {
            editor.putLong(KEY_LAST_CLEAN_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static long getLastUpgradeCheckTime() {
        return getLong(KEY_LAST_UPGRADE_CHECK_TIME, 0L);
    }

    public static void setLastUpgradeCheckTime(long time) {
        // The caller supplies the time, unlike setCleanPending, which takes the clock itself.
        putLong(KEY_LAST_UPGRADE_CHECK_TIME, time);
    }

    /** The home-screen shortcut was created (or found), so the user is not asked again. */
    public static boolean isShortcutPrompted() {
        // Reads the key that setShortcutCreated writes, despite the different method name.
        return getBoolean(KEY_SHORTCUT_CREATED, false);
    }

    public static void setShortcutCreated(boolean created) {
        putBoolean(KEY_SHORTCUT_CREATED, created);
    }

    public static String getSavedVersionName() {
        // Returns "" when no version name has been saved yet.
        return getString(KEY_VERSION_NAME, "");
    }

    public static void setVersionName(String versionName) {
        putString(KEY_VERSION_NAME, versionName);
    }
}
