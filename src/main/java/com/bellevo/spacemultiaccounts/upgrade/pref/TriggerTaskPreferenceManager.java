package com.bellevo.spacemultiaccounts.upgrade.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the scheduled tasks: the per-trigger "run when triggered" flags and the time of
 * each task's last run. Writes collect in one editor until commit.
 */
public class TriggerTaskPreferenceManager {
    private static final String PREF_NAME = "trigger_task_preferences";

    private static TriggerTaskPreferenceManager sInstance;

    private Context mContext;
    private SharedPreferences.Editor mEditor;

    private TriggerTaskPreferenceManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized TriggerTaskPreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TriggerTaskPreferenceManager(context);
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private synchronized SharedPreferences.Editor getEditor() {
        if (mEditor == null) {
            mEditor = getPreferences().edit();
        }
        return mEditor;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value);
    }

    public long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        getEditor().putLong(key, value);
    }

    /**
     * Writes the collected changes; false when nothing was pending or the write failed.
     */
    public synchronized boolean commit() {
        if (mEditor == null) {
            return false;
        }
        boolean result = mEditor.commit();
        mEditor = null;
        return result;
    }
}
