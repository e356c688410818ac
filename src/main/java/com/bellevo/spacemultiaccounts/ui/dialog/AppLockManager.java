package com.bellevo.spacemultiaccounts.ui.dialog;

import java.util.HashMap;

/**
 * Keeps one app-lock window per package, so a window is built once and reused.
 */
public class AppLockManager {

    private static AppLockManager sInstance;

    private final HashMap<String, AppLockWindow> mWindows = new HashMap<>();

    private AppLockManager() {
    }

    public static synchronized AppLockManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppLockManager();
        }
        return sInstance;
    }

    /**
     * The cached window of packageName, or null.
     */
    public synchronized AppLockWindow getLockWindow(String packageName) {
        return mWindows.get(packageName);
    }

    public synchronized void put(String packageName, AppLockWindow window) {
        mWindows.put(packageName, window);
    }
}
