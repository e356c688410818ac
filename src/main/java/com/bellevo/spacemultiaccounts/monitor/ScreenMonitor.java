/*
 * Reports screen state changes rather than app changes. While started, a receiver on the app
 * context turns screen-on, screen-off and user-present broadcasts into ON_CURRENT, ON_ENTER and
 * ON_LEAVE. It records screen state through PrefUtils and passes the code with a null parameter to
 * every registered listener. The package keys that listeners are filed under are not used to pick
 * recipients, and the packages list only feeds getPackages.
 */
package com.bellevo.spacemultiaccounts.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreenMonitor implements Monitor {
    private static final String TAG = "ScreenMonitor";

    private static final boolean debug = LogUtils2.DEBUG;

    /**
     * Set by start and cleared by stop, and it is the only thing isRunning reports.
     */
    private boolean registered;

    //监听类型和监听回调函数
    private HashMap<String, List<MonitorListener>> listeners;

    //包名
    private List<String> packages;

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 1: 屏幕亮起, 2: 屏幕关闭, 3: 解锁, 0: 其他
            int what = MonitorListener.ON_ENTER;
            // SCREEN_OFF leaves the initial ON_ENTER in place, and an action outside the three
            // cases sends 0.
            switch (intent.getAction()) {
                //如果监听屏幕亮起
                case Intent.ACTION_SCREEN_ON:
                    PrefUtils.setScreenOn(true);
                    if (debug) Log.d(TAG, "SCREEN ON");
                    what = MonitorListener.ON_CURRENT;
                    break;
                //监听屏幕锁屏
                case Intent.ACTION_SCREEN_OFF:
                    if (debug) Log.d(TAG, "SCREEN OFF");
                    PrefUtils.setScreenOn(false);
                    // Screen off also marks the screen locked, and only USER_PRESENT clears that
                    // flag; SCREEN_ON does not.
                    PrefUtils.setScreenLocked(true);
                    break;
                //解锁
                case Intent.ACTION_USER_PRESENT:
                    if (debug) Log.d(TAG, "USER PRESENT");
                    PrefUtils.setScreenLocked(false);
                    what = MonitorListener.ON_LEAVE;
                    break;
                default:
                    what = 0;
                    break;
            }
            // param is always null here, so listeners receive only the event code. The lock is the
            // monitor's, as in addListener and removeListener.
            synchronized (ScreenMonitor.this) {
                // Every listener under every package key gets the event, so one added under two
                // keys, or twice under one key, gets it once per entry.
                for (List<MonitorListener> pls : listeners.values()) {
                    for (MonitorListener ml : pls) {
                        ml.dispatch(what, null);
                    }
                }
            }
        }
    };

    public ScreenMonitor() {
        this.listeners = new HashMap<>();
        this.packages = new ArrayList<>();
    }

    /**
     * Broadcasts are delivered on the main thread, since no handler is passed to registerReceiver.
     */
    @Override
    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        AppUtils.getContext().registerReceiver(screenReceiver, filter);
        registered = true;
    }

    /**
     * Precondition: the receiver must be registered, because Android throws
     * IllegalArgumentException when unregistering one that is not. Unlike in AppMonitor, listeners
     * and packages survive stop.
     */
    @Override
    public void stop() {
        AppUtils.getContext().unregisterReceiver(screenReceiver);
        registered = false;
    }

    @Override
    public void addListener(String pkg, MonitorListener listener) {
        // This uses the same lock as the receiver's dispatch loop, so another thread cannot change
        // a listener list while it is iterated.
        synchronized (this) {
            List<MonitorListener> pkgListeners = listeners.get(pkg);
            if (pkgListeners == null) {
                pkgListeners = new ArrayList<>();
            }
            pkgListeners.add(listener);
            listeners.put(pkg, pkgListeners);
        }
    }

    @Override
    public void removeListener(String pkg, MonitorListener listener) {
        synchronized (this) {
            List<MonitorListener> pkgListeners = listeners.get(pkg);
            if (pkgListeners != null) {
                pkgListeners.remove(listener);
            }
        }
    }

    /**
     * Duplicates are kept, removePackage drops one occurrence per call, and this list takes no
     * lock.
     */
    @Override
    public void addPackage(Object pkg) {
        String packageName = (String) pkg;
        packages.add(packageName);
    }

    @Override
    public void removePackage(Object pkg) {
        String packageName = (String) pkg;
        packages.remove(packageName);
    }

    @Override
    public boolean isRunning() {
        return registered;
    }

    @Override
    public List<String> getPackages() {
        return new ArrayList<>(packages);
    }
}
