package com.bellevo.spacemultiaccounts.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.model.PackageItem;
import com.bellevo.spacemultiaccounts.upgrade.util.IoUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bundled app config (assets/app_config.json): the apps offered for cloning with their tags,
 * the private tags and the package lists the rest of the app consults.
 */
public class AppCloneManager {
    private static final String TAG = LogUtils2.getTag(AppCloneManager.class);
    private static final String CONFIG_FILE = "app_config.json";

    private static AppCloneManager sInstance;

    /** Origin app -> the app cloned along with it. */
    public static final Map<String, String> associateApps = new HashMap<String, String>();
    /** Apps whose clone is killed a while after the user leaves it. */
    public static final List<String> autoKillApps = new ArrayList<String>();
    private static final List<String> sHiddenApps = new ArrayList<String>();
    private static final List<String> sIgnoredPackages = new ArrayList<String>();

    private final Map<String, AppConfigInfo> mAppConfigs = new LinkedHashMap<String, AppConfigInfo>();
    private final List<AppConfigInfo> mAppConfigList = new ArrayList<AppConfigInfo>();
    private final List<String> mPrivateAppTags = new ArrayList<String>();
    private final List<String> mSystemCloneApps = new ArrayList<String>();
    private final List<String> mUnsupportedPackages = new ArrayList<String>();
    private final List<String> mAlwaysShowApps = new ArrayList<String>();

    static {
        getInstance();
    }

    public static synchronized AppCloneManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppCloneManager();
            sInstance.load();
        }
        return sInstance;
    }

    private AppCloneManager() {
    }

    /** Reads the config again. */
    public synchronized void refresh() {
        load();
    }

    private synchronized void load() {
        mAppConfigs.clear();
        mAppConfigList.clear();
        mPrivateAppTags.clear();
        mSystemCloneApps.clear();
        mUnsupportedPackages.clear();
        mAlwaysShowApps.clear();
        synchronized (AppCloneManager.class) {
            associateApps.clear();
            autoKillApps.clear();
            sHiddenApps.clear();
            sIgnoredPackages.clear();
        }
        try {
            JSONObject root = new JSONObject(readConfig());
            JSONArray apps = root.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                AppConfigInfo info = new AppConfigInfo(app.getString("pkgName"),
                        app.getString("appTag"), app.optInt("avatarState"),
                        app.optString("iconPath", ""));
                mAppConfigs.put(info.pkgName, info);
                mAppConfigList.add(info);
            }
            readList(root, "private_tags", mPrivateAppTags);
            readList(root, "system_clone_apps", mSystemCloneApps);
            readList(root, "unsupported_packages", mUnsupportedPackages);
            readList(root, "always_show_apps", mAlwaysShowApps);
            synchronized (AppCloneManager.class) {
                readList(root, "auto_kill_apps", autoKillApps);
                readList(root, "hidden_apps", sHiddenApps);
                readList(root, "ignored_packages", sIgnoredPackages);
                JSONObject associates = root.getJSONObject("associate_apps");
                Iterator<String> keys = associates.keys();
                while (keys.hasNext()) {
                    String origin = keys.next();
                    associateApps.put(origin, associates.getString(origin));
                }
            }
            LogUtils2.log(TAG, "loaded " + mAppConfigList.size() + " configured apps");
        } catch (JSONException | IOException e) {
            LogUtils2.log(TAG, "app config unreadable: " + e);
        }
    }

    private static String readConfig() throws IOException {
        InputStream in = AppUtils.getContext().getAssets().open(CONFIG_FILE);
        try {
            return IoUtils.readFully(in);
        } finally {
            in.close();
        }
    }

    private static void readList(JSONObject root, String name, List<String> into) throws JSONException {
        JSONArray array = root.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                into.add(array.getString(i));
            }
        }
    }

    /** The configured apps by package name. */
    public Map<String, AppConfigInfo> getAppConfigs() {
        return Collections.unmodifiableMap(mAppConfigs);
    }

    /** The configured apps in config order. */
    public List<AppConfigInfo> getAppConfigList() {
        return Collections.unmodifiableList(mAppConfigList);
    }

    /** The private tags; the private grid shows one cell per tag in this order. */
    public List<String> getPrivateAppTags() {
        return Collections.unmodifiableList(mPrivateAppTags);
    }

    /** The first app chosen under the pos-th private tag, or null when none is. */
    public PackageItem getPrivateAppItem(Map<String, ? extends List<PackageItem>> map, int pos) {
        if (map == null || pos < 0 || pos >= mPrivateAppTags.size()) {
            return null;
        }
        List<PackageItem> items = map.get(mPrivateAppTags.get(pos));
        return (items == null || items.isEmpty()) ? null : items.get(0);
    }

    /**
     * The device apps configured under the pos-th private tag that are not chosen there yet, or
     * null for a position without a tag.
     */
    public ArrayList<PackageItem> getPrivateAppCandidates(Map<String, ? extends List<PackageItem>> map, int pos) {
        if (pos < 0 || pos >= mPrivateAppTags.size()) {
            return null;
        }
        String tag = mPrivateAppTags.get(pos);
        List<PackageItem> chosen = map == null ? null : map.get(tag);
        ArrayList<PackageItem> candidates = new ArrayList<PackageItem>();
        for (AppConfigInfo info : mAppConfigList) {
            if (!tag.equals(info.appTag) || isIgnoredPackage(info.pkgName) || contains(chosen, info.pkgName)) {
                continue;
            }
            PackageInfo packageInfo = getPackageInfo(info.pkgName);
            if (packageInfo != null) {
                candidates.add(new PackageItem(AppUtils.getContext(), packageInfo));
            }
        }
        return candidates;
    }

    private static boolean contains(List<PackageItem> items, String pkg) {
        if (items != null) {
            for (PackageItem item : items) {
                if (item.mPkgName.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The device app's package info, or null when it is not installed. */
    public PackageInfo getPackageInfo(String pkg) {
        if (pkg == null) {
            return null;
        }
        try {
            return AppUtils.getContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Apps the phone itself can run twice; they get no account window of their own. */
    public List<String> getSystemCloneApps() {
        return Collections.unmodifiableList(mSystemCloneApps);
    }

    /** Apps whose accounts the sandbox cannot report. */
    public List<String> getUnsupportedPackages() {
        return Collections.unmodifiableList(mUnsupportedPackages);
    }

    /** Apps whose account window shows even before an account is known. */
    public List<String> getAlwaysShowApps() {
        return Collections.unmodifiableList(mAlwaysShowApps);
    }

    /** The package is a private clone. */
    public boolean isAppCloned(String pkg) {
        return PrefUtils.isCloned(pkg);
    }

    /** Private apps are left out of the account monitor and its notifications. */
    public boolean isExcluded(String pkg) {
        AppConfigInfo info = mAppConfigs.get(pkg);
        return info != null && mPrivateAppTags.contains(info.appTag);
    }

    /** Never shown in the clone grid. */
    public static synchronized boolean isAppHidden(String pkg) {
        return sHiddenApps.contains(pkg);
    }

    /** Left out when the private apps are scanned. */
    public static synchronized boolean isIgnoredPackage(String pkg) {
        return sIgnoredPackages.contains(pkg);
    }
}
