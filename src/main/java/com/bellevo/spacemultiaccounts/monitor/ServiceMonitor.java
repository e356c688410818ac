/*
 * Records and reports the accounts of sandboxed apps from the sandbox's broadcasts. The receiver
 * turns each broadcast into an AccountInfo and updates the stored list for that package, a JSON
 * array kept under the package name in the account_monitor preferences. Only then does it dispatch
 * the AccountInfo, so a listener that calls getAccounts already sees the change. Recording happens
 * for every package, but dispatch reaches only packages passed to addPackage that also have
 * listeners from addListener. start registers the receiver and stop unregisters it; the stored
 * lists outlive both.
 */
package com.bellevo.spacemultiaccounts.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The account monitor (MODE_BIND_SERVICE). The sandbox reports the accounts of the apps it runs
 * as broadcasts (data package://&lt;pkg&gt;, extras for the account's name, id, type, action and icon
 * file). Every reported change is recorded in the per-package account list, which survives
 * restarts and is read through getAccounts; the listeners of a watched package then get the
 * AccountInfo.
 */
public class ServiceMonitor implements Monitor {
    private static final String TAG = "ServiceMonitor";

    /**
     * An account of a sandboxed app was added or logged in (extra EXTRA_ACCOUNT_ACTION 1 or 2).
     */
    public static final String ACTION_ACCOUNT_CHANGED = "com.jack.sandbox.ACTION_ACCOUNT_CHANGED";

    /**
     * An account of a sandboxed app was removed.
     */
    public static final String ACTION_ACCOUNT_REMOVED = "com.jack.sandbox.ACTION_ACCOUNT_REMOVED";

    /**
     * Extras the sandbox puts on its account broadcasts; the icon url is stored through PrefUtils
     * and never goes into the account record.
     */
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCOUNT_TYPE = "account_type";
    public static final String EXTRA_ACCOUNT_ACTION = "account_action";
    public static final String EXTRA_ICON_FILE = "icon_file";
    public static final String EXTRA_ICON_URL = "icon_url";

    /**
     * One entry per package: its key is the package name and its value is the JSON array of
     * account records.
     */
    private static final String PREFS_NAME = "account_monitor";

    /**
     * Field names inside each stored record; getAccounts reads back the same keys.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ICON_FILE = "icon_file";

    /**
     * Static because the records are static state shared by every instance; each read-modify-write
     * of a package's array runs under this lock so two updates cannot drop each other's change.
     */
    private static final Object sRecordLock = new Object();

    private boolean mRegistered;

    //包和监听的映射关系
    private final HashMap<String, List<MonitorListener>> mListeners;

    //监听的包名
    private final List<String> mPackages;

    /**
     * Registered on the app context in start and unregistered in stop.
     */
    private final BroadcastReceiver mAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            // As in the sandbox's other broadcasts, the package is the data URI's host.
            String packageName = data == null ? null : data.getHost();
            // Broadcasts without a package host are dropped before anything is stored or
            // dispatched.
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            // A removal always gets action 3. A change takes the sender's action, or 1 when the
            // extra is absent, and a missing type counts as the major account.
            boolean removed = ACTION_ACCOUNT_REMOVED.equals(intent.getAction());
            int action = removed ? AccountInfo.ACTION_REMOVE
                    : intent.getIntExtra(EXTRA_ACCOUNT_ACTION, AccountInfo.ACTION_ADD);
            AccountInfo info = new AccountInfo(packageName,
                    intent.getStringExtra(EXTRA_ACCOUNT_NAME),
                    intent.getStringExtra(EXTRA_ACCOUNT_ID),
                    intent.getIntExtra(EXTRA_ACCOUNT_TYPE, AccountInfo.TYPE_MAJOR),
                    action,
                    intent.getStringExtra(EXTRA_ICON_FILE));
            LogUtils2.log(TAG, "account event: " + info);
            // A removal leaves the stored icon url in place; only changes can set it.
            if (removed) {
                removeAccount(info);
            } else {
                recordAccount(info);
                // the account's avatar address, which AvatarDownloadTask and the notification read
                if (intent.hasExtra(EXTRA_ICON_URL)) {
                    PrefUtils.setAccountIconUrl(packageName, info.getAccountName(),
                            intent.getStringExtra(EXTRA_ICON_URL));
                }
            }
            // Runs after the record is written, for removals as well as changes.
            dispatch(info);
        }
    };

    public ServiceMonitor() {
        mListeners = new HashMap<>();
        mPackages = new ArrayList<>();
    }

    /**
     * The accounts recorded for packageName, in the order they were first reported; never null.
     */
    public static List<AccountInfo> getAccounts(String packageName) {
        List<AccountInfo> accounts = new ArrayList<>();
        // An empty or null package returns an empty list without reading the preferences.
        if (TextUtils.isEmpty(packageName)) {
            return accounts;
        }
        synchronized (sRecordLock) {
            JSONArray array = readRecords(packageName);
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not JSON objects are skipped, not reported.
                JSONObject each = array.optJSONObject(i);
                if (each != null) {
                    // Every stored account comes back with action 1, whatever action first
                    // recorded it. A field that was null when recorded has no key, since
                    // JSONObject.put with null removes it, so it reads back as null; a missing
                    // type reads back as major.
                    accounts.add(new AccountInfo(packageName,
                            each.optString(KEY_NAME, null),
                            each.optString(KEY_ID, null),
                            each.optInt(KEY_TYPE, AccountInfo.TYPE_MAJOR),
                            AccountInfo.ACTION_ADD,
                            each.optString(KEY_ICON_FILE, null)));
                }
            }
        }
        return accounts;
    }

    private static SharedPreferences getPrefs() {
        return AppUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparsable entry yields an empty array, so a corrupt entry is replaced by the
     * next recordAccount for that package.
     */
    private static JSONArray readRecords(String packageName) {
        String stored = getPrefs().getString(packageName, null);
        if (stored != null) {
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                LogUtils2.log(TAG, "bad account record of " + packageName + ": " + e);
            }
        }
        return new JSONArray();
    }

    private static void writeRecords(String packageName, JSONArray array) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // When the last account is removed the key is deleted rather than left as an empty array;
        // readRecords treats both cases the same.
        if (array.length() == 0) {
            editor.remove(packageName);
        } else {
            editor.putString(packageName, array.toString());
        }
        editor.apply();
    }

    /**
     * The same account: the same id, or, when the event has no id, the same name and type.
     */
    private static boolean isSameAccount(JSONObject record, AccountInfo info) {
        // An event with an id matches on the id alone: id "42" replaces the record with id "42"
        // even if the name changed. An event without an id matches on name and type, where a
        // record with no type counts as 1.
        if (!TextUtils.isEmpty(info.getAccountId())) {
            return info.getAccountId().equals(record.optString(KEY_ID, null));
        }
        return TextUtils.equals(info.getAccountName(), record.optString(KEY_NAME, null))
                && info.getType() == record.optInt(KEY_TYPE, AccountInfo.TYPE_MAJOR);
    }

    private static void recordAccount(AccountInfo info) {
        synchronized (sRecordLock) {
            JSONArray array = readRecords(info.getPackageName());
            JSONObject record = new JSONObject();
            try {
                record.put(KEY_NAME, info.getAccountName());
                record.put(KEY_ID, info.getAccountId());
                record.put(KEY_TYPE, info.getType());
                record.put(KEY_ICON_FILE, info.getIconFile());
                // The index starts at the array's length, so an unknown account is appended. A
                // known one is replaced where it stands, which keeps the order of first reports.
                // Every field is replaced, so an event without an icon file clears the stored one.
                int index = array.length();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject each = array.optJSONObject(i);
                    if (each != null && isSameAccount(each, info)) {
                        index = i;
                        break;
                    }
                }
                array.put(index, record);
            } catch (JSONException e) {
                LogUtils2.log(TAG, "cannot record " + info + ": " + e);
                // If building the record fails, nothing is written and the stored list stays
                // unchanged.
                return;
            }
            writeRecords(info.getPackageName(), array);
        }
    }

    private static void removeAccount(AccountInfo info) {
        synchronized (sRecordLock) {
            JSONArray array = readRecords(info.getPackageName());
            // The list is rebuilt without every matching record, so an event without an id removes
            // all records with the same name and type.
            JSONArray kept = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject each = array.optJSONObject(i);
                if (each != null && !isSameAccount(each, info)) {
                    kept.put(each);
                }
            }
            writeRecords(info.getPackageName(), kept);
        }
    }

    private void dispatch(AccountInfo info) {
        List<MonitorListener> targets;
        synchronized (this) {
            // A package that is not watched gets no dispatch, even though its record was just
            // updated.
            if (!mPackages.contains(info.getPackageName())) {
                return;
            }
            List<MonitorListener> pkgListeners = mListeners.get(info.getPackageName());
            if (pkgListeners == null) {
                return;
            }
            // Listeners are copied under the lock and called outside it, so a callback can add or
            // remove listeners without upsetting the loop and without holding this monitor.
            targets = new ArrayList<>(pkgListeners);
        }
        // Removals map to ON_LEAVE; actions 1 and 2 map to ON_ENTER, as AccountChangeListener
        // expects.
        int event = info.getAction() == AccountInfo.ACTION_REMOVE ? MonitorListener.ON_LEAVE : MonitorListener.ON_ENTER;
        for (MonitorListener listener : targets) {
            listener.dispatch(event, info);
        }
    }

    @Override
    public void start() {
        // A second start does nothing, so the receiver is never registered twice.
        if (mRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACCOUNT_CHANGED);
        filter.addAction(ACTION_ACCOUNT_REMOVED);
        // Without a data scheme the filter would match only intents without data, and these
        // broadcasts carry a package: uri.
        filter.addDataScheme("package");
        AppUtils.getContext().registerReceiver(mAccountReceiver, filter);
        mRegistered = true;
    }

    /**
     * Watched packages and listeners are dropped, so callers add them again after a restart.
     */
    @Override
    public void stop() {
        if (!mRegistered) {
            return;
        }
        AppUtils.getContext().unregisterReceiver(mAccountReceiver);
        mRegistered = false;
        // Only the watch state is cleared; the stored account lists stay in the preferences.
        synchronized (this) {
            mPackages.clear();
            mListeners.clear();
        }
    }

    @Override
    public void addListener(String pkg, MonitorListener listener) {
        // Listeners are not deduplicated: one added twice is called twice per event.
        // removeListener drops one occurrence and leaves an empty list in the map.
        synchronized (this) {
            List<MonitorListener> pkgListeners = mListeners.get(pkg);
            if (pkgListeners == null) {
                pkgListeners = new ArrayList<>();
                mListeners.put(pkg, pkgListeners);
            }
            pkgListeners.add(listener);
        }
    }

    @Override
    public void removeListener(String pkg, MonitorListener listener) {
        synchronized (this) {
            List<MonitorListener> pkgListeners = mListeners.get(pkg);
            if (pkgListeners != null) {
                pkgListeners.remove(listener);
            }
        }
    }

    @Override
    public void addPackage(Object pkg) {
        synchronized (this) {
            // The argument must be a String; any other type throws ClassCastException here.
            String packageName = (String) pkg;
            if (!mPackages.contains(packageName)) {
                mPackages.add(packageName);
            }
        }
    }

    @Override
    public void removePackage(Object pkg) {
        synchronized (this) {
            // The package's listeners stay registered, so calling addPackage again resumes
            // dispatch to them.
            mPackages.remove((String) pkg);
        }
    }

    @Override
    public boolean isRunning() {
        return mRegistered;
    }

    @Override
    public List<String> getPackages() {
        synchronized (this) {
            // A copy, so callers can iterate it while packages are added or removed.
            return new ArrayList<>(mPackages);
        }
    }
}
