package com.bellevo.spacemultiaccounts.ui.dialog;

import com.bellevo.spacemultiaccounts.utils.LogUtils2;

import java.util.HashMap;

/**
 * Keeps one account selection window per package, so a window is built once and reused.
 */
public class AccountSelectionManager {
    private static final String TAG = LogUtils2.getTag(AccountSelectionManager.class);

    private static AccountSelectionManager sInstance;

    private final HashMap<String, AccountShadeWindow> mWindows = new HashMap<>();

    private AccountSelectionManager() {
    }

    public static synchronized AccountSelectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new AccountSelectionManager();
        }
        return sInstance;
    }

    /**
     * The cached window of packageName, or null.
     */
    public synchronized AccountShadeWindow getShadeWindow(String packageName) {
        return mWindows.get(packageName);
    }

    public synchronized void put(String packageName, AccountShadeWindow window) {
        mWindows.put(packageName, window);
    }

    /**
     * The windows hold texts of the old language: shown ones are hidden and all are dropped, so
     * the next show builds them anew.
     */
    public synchronized void onLocaleChanged() {
        for (AccountShadeWindow window : mWindows.values()) {
            if (window.isShown()) {
                window.hide();
            }
        }
        mWindows.clear();
        LogUtils2.log(TAG, "locale changed, selection windows dropped");
    }
}
