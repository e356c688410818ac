/*
 * Runs as a started background service that watches cloned and locked apps through several
 * monitors and turns their events into window, kill and statistics actions on one Handler. Monitor
 * listeners, broadcast receivers and start commands never touch windows directly; they post
 * numbered messages or runnables that handleMessage and the posted code act on. Per-package
 * listeners live in three maps keyed by package name, and adds, removes and the clears on stop
 * lock on the service instance. Monitors start once on the first start command, and later commands
 * add or remove single targets. A screen-off event stops the app and lock monitors, and screen-on
 * starts them again with fresh listeners.
 */
package com.bellevo.spacemultiaccounts.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.jack.common.statistics.StatisticsAgent;
import com.jack.sandbox.pm.SandboxPackageManager;
import com.bellevo.spacemultiaccounts.AppManager;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.monitor.AbstractMonitorListener;
import com.bellevo.spacemultiaccounts.monitor.AccountChangeListener;
import com.bellevo.spacemultiaccounts.monitor.AccountInfo;
import com.bellevo.spacemultiaccounts.monitor.Monitor;
import com.bellevo.spacemultiaccounts.monitor.MonitorFactory;
import com.bellevo.spacemultiaccounts.monitor.MonitorListener;
import com.bellevo.spacemultiaccounts.monitor.ScreenStateListener;
import com.bellevo.spacemultiaccounts.notification.AccountNotificationManager;
import com.bellevo.spacemultiaccounts.ui.activity.LanguageActivity;
import com.bellevo.spacemultiaccounts.ui.dialog.AccountSelectionManager;
import com.bellevo.spacemultiaccounts.ui.dialog.AccountShadeWindow;
import com.bellevo.spacemultiaccounts.ui.dialog.AppLockManager;
import com.bellevo.spacemultiaccounts.ui.dialog.AppLockWindow;
import com.bellevo.spacemultiaccounts.upgrade.cloud.ScheduleTask;
import com.bellevo.spacemultiaccounts.upgrade.download.UpgradeService;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.DeviceUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SecondaryAccountService extends Service {
    /**
     * Read once from LogUtils2 when the class loads, and every Log.d call in this service is gated
     * on it.
     */
    private static final boolean DEBUG = LogUtils2.DEBUG;

    /**
     * In-memory list of clone targets, seeded from PrefUtils in onCreate and changed by start
     * commands and by the installed-package scan; the app listener's onAppEntered checks it before
     * it asks for the account selection window.
     */
    private List<String> monitorList;
    /**
     * In-memory list of lock targets, seeded in onCreate and changed by start commands; the lock
     * listener's onAppEntered shows a lock window only for packages in it.
     */
    private List<String> applockList;

    /**
     * One listener per package for each monitor; the add methods register a listener only when the
     * map has none for that package, so adding the same target twice keeps a single listener.
     */
    private HashMap<String, MonitorListener> appMonitorCallbacks;
    private HashMap<String, MonitorListener> screenMonitorCallbacks;
    private HashMap<String, MonitorListener> applockMonitorCallbacks;

    /**
     * Message codes used with this handler, as handleMessage acts on them: 1 shows the selection
     * window for msg.obj, 2 hides the first shown selection window, 3 kills msg.obj in the
     * sandbox, 4 shows the lock window for msg.obj, 5 hides the first shown lock window.
     */
    private Handler handler;

    private AccountNotificationManager badgeManager = null;
    private AppManager popupManager = null;
    private AccountSelectionManager accountSelectionManager;
    private AppLockManager maskLayerManager;
    /**
     * Last windows shown through codes 1 and 4; the screen-off listener and the close-dialogs
     * receiver use them to hide what is on screen.
     */
    private AccountShadeWindow accountSelectionDialog;
    private AppLockWindow maskLayer;

    private String lastForegroundApp;
    private List<android.content.pm.PackageInfo> installedPackages;

    /**
     * Set on the first onStartCommand, so startMonitors runs once per service instance and later
     * commands only add or remove targets.
     */
    private boolean monitorsStarted;

    private BroadcastReceiver closeDialogReceiver, notificationReceiver, addAccountReceiver;

    /**
     * Armed by the add-account receiver for 60000 ms and cancelled when the account listener sees
     * action 2; if it runs, it sends the login-status event with result "2" for the gms package.
     */
    private Runnable gmsLoginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) {
                Log.d("SecondaryAccountService", "report GMS login failure");
            }
            HashMap<String, String> statisticsMap = new HashMap<String, String>();
            statisticsMap.put("app_name", "com.google.android.gms");
            statisticsMap.put("result", "2");
            StatisticsAgent.onEvent("multiapplock_gp_login_status", statisticsMap);
        }
    };

    /**
     * Returning null makes the service unbindable, so it is reached only through startService and
     * the intents that onStartCommand reads.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LanguageActivity.applyLanguage(this, false);
        accountSelectionManager = AccountSelectionManager.getInstance();
        maskLayerManager = AppLockManager.getInstance();
        appMonitorCallbacks = new HashMap<String, MonitorListener>();
        screenMonitorCallbacks = new HashMap<String, MonitorListener>();
        applockMonitorCallbacks = new HashMap<String, MonitorListener>();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String packageName = (String) msg.obj;
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "showing account selection UI for " + packageName + "...");
                        }
                        // Windows are cached per package in the AccountSelectionManager singleton;
                        // the first request creates and stores one, later requests reuse it, and
                        // bindAccounts runs before every show so the accounts on display are
                        // refreshed each time.
                        AccountShadeWindow dialog = accountSelectionManager.getShadeWindow(packageName);
                        if (dialog == null) {
                            dialog = new AccountShadeWindow(packageName, handler);
                            accountSelectionManager.put(packageName, dialog);
                        }
                        dialog.bindAccounts();
                        dialog.show();
                        accountSelectionDialog = dialog;
                        break;
                    case 2:
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "dismissing account selection UI...");
                        }

                        // Only the first shown window found among the clone apps is hidden, and
                        // the loop stops there; clearing key_jump_from_cmx here resets the flag
                        // that onAppEntered checks.
                        for (String key : PrefUtils.getCloneApps()) {
                            AccountShadeWindow window = accountSelectionManager.getShadeWindow(key);
                            if (window != null && window.isShown()) {
                                window.hide();
                                PrefUtils.putBoolean("key_jump_from_cmx", false);
                                break;
                            }
                        }

                        break;
                    case 3:
                        // Code 3 comes from the lock listener's delayed kill; an empty package is
                        // ignored, and a RemoteException from the sandbox is printed and dropped.
                        try {
                            packageName = (String) msg.obj;
                            if (!TextUtils.isEmpty(packageName)) {
                                SandboxPackageManager.getInstance().killApp(packageName);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        packageName = (String) msg.obj;
                        // Same reuse pattern as code 1: one cached AppLockWindow per package in
                        // the AppLockManager singleton, created on first use.
                        AppLockWindow lockWindow = maskLayerManager.getLockWindow(packageName);
                        if (lockWindow == null) {
                            lockWindow = new AppLockWindow(packageName, handler);
                            maskLayerManager.put(packageName, lockWindow);
                        }
                        lockWindow.show();
                        maskLayer = lockWindow;
                        break;
                    case 5:
                        // Mirrors code 2 for lock windows, skipping empty entries, hiding only the
                        // first shown window and clearing key_jump_from_home_activity.
                        for (String key : PrefUtils.getLockedApps()) {
                            if (!TextUtils.isEmpty(key)) {
                                AppLockWindow window = maskLayerManager.getLockWindow(key);
                                if (window != null && window.isShown()) {
                                    window.hide();
                                    PrefUtils.putBoolean("key_jump_from_home_activity", false);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        };

        badgeManager = new AccountNotificationManager(handler);
        popupManager = new AppManager(handler);

        // New ArrayList copies, so add and remove from start commands change only these lists and
        // not the collections PrefUtils returned.
        monitorList = new ArrayList<String>(PrefUtils.getCloneApps());
        applockList = new ArrayList<String>(PrefUtils.getLockedApps());
        registerCloseDialogReceiver();
        AppUtils.init();
        registerNotificationReceiver();
        registerAddAccountReceiver();

        // UpgradeService starts only when upgrades are enabled; BootstrapService is attached and
        // started when upgrades or keep-alive are enabled, and otherwise stopForeground(true)
        // drops any foreground state and its notification.
        if (AppUtils.isUpgradeEnabled()) {
            startService(new Intent(this, UpgradeService.class));
        }
        if (AppUtils.isUpgradeEnabled() || DeviceUtils.isKeepAliveEnabled()) {
            BootstrapService.attach(this);
            startService(new Intent(this, BootstrapService.class));
        } else {
            stopForeground(true);
        }

        // Started from onCreate, so it runs again each time the system recreates the service.
        ScheduleTask.getInstance().start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!monitorsStarted) {
            startMonitors();
            monitorsStarted = true;
        }

        // A sticky restart delivers a null intent, and then only the monitors are started above.
        if (intent != null) {
            String target = intent.getStringExtra("add_app_monitor_target");
            if (target != null && !monitorList.contains(target)) {
                monitorList.add(target);
                addAppMonitor(target);
            } else if ((target = intent.getStringExtra("remove_app_monitor_target")) != null) {
                monitorList.remove(target);
                removeAppMonitor(target);
            } else if ((target = intent.getStringExtra("add_applock_monitor_target")) != null && !applockList.contains(target)) {
                applockList.add(target);
                addAppLock(target);
                addScreenMonitor(target);
            } else if ((target = intent.getStringExtra("remove_applock_monitor_target")) != null) {
                applockList.remove(target);
                removeAppLock(target);
                removeScreenMonitor(target);
            } else if (intent.getBooleanExtra("locale_changed", false)) {
                // update account selection dialog for different language
                accountSelectionManager.onLocaleChanged();
            } else if (intent.getStringExtra("shortcut_added") == null) {
                new Thread() {
                    public void run() {
                        try {
                            // Waits at most three times 300 ms, 900 ms in all, for the sandbox
                            // connection, then queries the installed packages whether or not it
                            // has connected.
                            for (int retry = 3; !SandboxPackageManager.getInstance().isConnected() && retry > 0; --retry) {
                                if (DEBUG) {
                                    Log.d("SecondaryAccountService", "PluginManagerService not connected, wait for a while...");
                                }
                                Thread.sleep(300);
                            }
                            // Written from this worker thread.
                            installedPackages = SandboxPackageManager.getInstance().getInstalledPackages(0);
                            if (installedPackages != null) {
                                for (final android.content.pm.PackageInfo pluginApp : installedPackages) {
                                    // Packages are added only if they are monitor targets and not
                                    // excluded by the clone manager. The list is changed on the main
                                    // thread, as by the start commands, and holds each package once.
                                    if (PrefUtils.isMonitorTarget(pluginApp.packageName) && !AppCloneManager.getInstance().isExcluded(pluginApp.packageName)) {
                                        // The list change and listener registration are posted to
                                        // the handler; the contains check keeps one entry per
                                        // package, and addAppMonitor registers no second listener
                                        // for a package it already has.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!monitorList.contains(pluginApp.packageName)) {
                                                    monitorList.add(pluginApp.packageName);
                                                }
                                                addAppMonitor(pluginApp.packageName);
                                            }
                                        });
                                        if (DEBUG) {
                                            Log.d("SecondaryAccountService", "added " + pluginApp.packageName + " into monitor list");
                                        }
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null intent above comes from.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the two handler users, stops every monitor, then unregisters the three
        // receivers registered in onCreate.
        badgeManager.onDestroy();
        popupManager.release();
        stopMonitors();
        stopForeground(true);
        unregisterReceiver(closeDialogReceiver);
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(addAccountReceiver);
    }

    /**
     * Each start method acts only when its monitor is not running, so calling this again does
     * nothing for monitors already running.
     */
    private void startMonitors() {
        startAppMonitor();
        startAppLockMonitor();
        startAccountMonitor();
        startScreenMonitor();
    }

    private void stopMonitors() {
        stopAppMonitor();
        stopAppLockMonitor();
        stopAccountMonitor();
        stopScreenMonitor();
    }

    /**
     * Called from startMonitors and from every screen-on listener; targets come from PrefUtils
     * rather than monitorList.
     */
    private void startAppMonitor() {
        if (DEBUG) {
            Log.d("SecondaryAccountService", "starting app monitor...");
        }
        Monitor appMonitor = MonitorFactory.getMonitor(Monitor.MODE_PROCESS);
        if (!appMonitor.isRunning()) {
            // Re-adds a listener for each clone app; after a stop cleared appMonitorCallbacks,
            // this builds new ones.
            for (String target : PrefUtils.getCloneApps()) {
                addAppMonitor(target);
            }
            // The popup manager starts before the app monitor, so it is ready when the first app
            // events arrive.
            popupManager.start();
            appMonitor.start();
        }
    }

    private void startAppLockMonitor() {
        // Lock monitor; targets are read from PrefUtils and null entries are skipped.
        Monitor appLockMonitor = MonitorFactory.getMonitor(4);
        if (!appLockMonitor.isRunning()) {
            for (String target : PrefUtils.getLockedApps()) {
                if (target != null) {
                    addAppLock(target);
                }
            }
            appLockMonitor.start();
        }
    }

    private void startAccountMonitor() {
        if (DEBUG) {
            Log.d("SecondaryAccountService", "starting account monitor...");
        }
        // The gms listener is registered before the monitor starts, along with a package entry for
        // each clone app; this monitor has no listener map of its own.
        Monitor accountMonitor = MonitorFactory.getMonitor(Monitor.MODE_BIND_SERVICE);
        if (!accountMonitor.isRunning()) {
            for (String target : PrefUtils.getCloneApps()) {
                addAccountMonitor(target);
            }
            registerGmsLoginMonitor();
            accountMonitor.start();
        }
    }

    private void startScreenMonitor() {
        if (DEBUG) {
            Log.d("SecondaryAccountService", "starting screen monitor...");
        }
        // Listeners are added for clone and locked apps, and a package in both lists gets one
        // listener because addScreenMonitor checks the map; if a screen event reaches several
        // listeners, only the first start or stop call per monitor does work, since later calls
        // find the monitor already in that state.
        Monitor screenMonitor = MonitorFactory.getMonitor(Monitor.MODE_GLOBAL_STATE);
        if (!screenMonitor.isRunning()) {
            // monitor clone apps
            for (String target : PrefUtils.getCloneApps()) {
                addScreenMonitor(target);
            }
            // monitor applock apps
            for (String target : PrefUtils.getLockedApps()) {
                if (!TextUtils.isEmpty(target)) {
                    addScreenMonitor(target);
                }
            }
            screenMonitor.start();
        }
    }

    /**
     * Stopping only when running makes repeated calls, such as one per screen-off listener, do
     * nothing after the first.
     */
    private void stopAppMonitor() {
        Monitor appMonitor = MonitorFactory.getMonitor(Monitor.MODE_PROCESS);
        if (appMonitor.isRunning()) {
            appMonitor.stop();
            if (DEBUG) {
                Log.d("SecondaryAccountService", "app monitor stopped");
            }
            // Listener maps are cleared on stop, so the next start builds new listeners. The
            // account and screen maps are kept because those monitors' listeners are registered
            // elsewhere. The lock is the one add and remove use.
            synchronized (SecondaryAccountService.this) {
                appMonitorCallbacks.clear();
            }
        }
    }

    private void stopAppLockMonitor() {
        // Same pattern as stopAppMonitor for the lock monitor and its listener map.
        Monitor appLockMonitor = MonitorFactory.getMonitor(4);
        if (appLockMonitor.isRunning()) {
            appLockMonitor.stop();
            if (DEBUG) {
                Log.d("SecondaryAccountService", "applock monitor stopped");
            }
            synchronized (SecondaryAccountService.this) {
                applockMonitorCallbacks.clear();
            }
        }
    }

    /**
     * Only the monitor is stopped; no listener map is cleared for it.
     */
    private void stopAccountMonitor() {
        Monitor accountMonitor = MonitorFactory.getMonitor(Monitor.MODE_BIND_SERVICE);
        if (accountMonitor.isRunning()) {
            accountMonitor.stop();
            if (DEBUG) {
                Log.d("SecondaryAccountService", "account monitor stopped");
            }
        }
    }

    private void stopScreenMonitor() {
        // Stops the monitor; its listener map keeps its entries.
        Monitor screenMonitor = MonitorFactory.getMonitor(Monitor.MODE_GLOBAL_STATE);
        if (screenMonitor.isRunning()) {
            screenMonitor.stop();
            if (DEBUG) {
                Log.d("SecondaryAccountService", "screen monitor stopped");
            }
        }
    }

    private void addAppLock(String target) {
        // Add, remove and the listener-map clears on stop lock on the service instance, so the
        // maps change under one lock.
        synchronized (SecondaryAccountService.this) {
            addAppLockMonitor(target);
        }
    }

    /**
     * Must run under the service lock, as addAppLock does; the package is always added, the
     * listener only when none is stored, and the monitor is started if it is not running, so a
     * single lock target from a command starts monitoring.
     */
    private void addAppLockMonitor(String target) {
        final Monitor appLockMonitor = MonitorFactory.getMonitor(4);
        appLockMonitor.addPackage(target);
        if (applockMonitorCallbacks.get(target) == null) {
            AbstractMonitorListener applockMonitorListener = new AbstractMonitorListener() {
                @Override
                public void onAppStarted(String toApp) {
                }

                @Override
                public void onAppSwitched(String fromApp, String toApp) {
                    int killDelayOption = PrefUtils.getKillDelayOption();
                    if (killDelayOption != -1 && !TextUtils.isEmpty(fromApp) && AppCloneManager.autoKillApps.contains(fromApp)) {
                        // Only the newest pending kill survives; switching again restarts the
                        // countdown for the app just left. A kill-delay option of -1 schedules
                        // nothing.
                        handler.removeMessages(3);
                        long delay = AppUtils.getKillDelay(killDelayOption);
                        Message msg = handler.obtainMessage(3);
                        msg.obj = fromApp;
                        handler.sendMessageDelayed(msg, delay);
                    }

                    // Switching to system UI or the persistent gms process hides any shown lock
                    // window through code 5.
                    if (!TextUtils.isEmpty(toApp) && (toApp.equals("com.android.systemui") || toApp.equals("com.google.android.gms.persistent"))) {
                        Message msg = handler.obtainMessage(5);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                @Override
                public void onAppEntered(String toApp, String fromApp) {
                    // Entering any app cancels a pending kill first; for example, leaving A
                    // schedules code 3, and returning to A before the delay ends removes it, so A
                    // keeps running.
                    handler.removeMessages(3);
                    if (!TextUtils.isEmpty(toApp) && applockList.contains(toApp)) {
                        // Coming back from the same package, or arriving with the home-activity
                        // flag set, clears that flag and shows no lock window.
                        if (!TextUtils.isEmpty(fromApp) && fromApp.equals(toApp)) {
                            PrefUtils.putBoolean("key_jump_from_home_activity", false);
                            return;
                        } else if (PrefUtils.getBoolean("key_jump_from_home_activity", false)) {
                            // jump from home activity, not show mask layer
                            PrefUtils.putBoolean("key_jump_from_home_activity", false);
                            return;
                        }

                        // The lock window is requested only when app lock is enabled and a
                        // non-empty password is stored.
                        if (PrefUtils.isAppLockEnabled() && !TextUtils.isEmpty(PrefUtils.getAppLockPassword())) {
                            Message msg = handler.obtainMessage(4);
                            msg.obj = toApp;
                            handler.sendMessage(msg);
                        }

                    }
                }
            };
            applockMonitorCallbacks.put(target, applockMonitorListener);
            appLockMonitor.addListener(target, applockMonitorListener);
        }

        // Starts the monitor if a stop or an earlier empty state left it idle.
        if (!appLockMonitor.isRunning()) {
            appLockMonitor.start();
        }
    }

    private void addAppMonitor(String target) {
        // Same lock as the other add and remove wrappers and the clears in the stop methods.
        synchronized (SecondaryAccountService.this) {
            addAppMonitorTarget(target);
        }
    }

    private void addAppMonitorTarget(String target) {
        final Monitor appMonitor = MonitorFactory.getMonitor(Monitor.MODE_PROCESS);
        appMonitor.addPackage(target);
        // Listener for a clone target; its events drive the account selection window through codes
        // 1 and 2.
        if (appMonitorCallbacks.get(target) == null) {
            AbstractMonitorListener appMonitorListener = new AbstractMonitorListener() {
                @Override
                public void onAppStarted(String toApp) {
                    return;
                }

                @Override
                public void onAppSwitched(String fromApp, String toApp) {
                    // Switching to system UI or the persistent gms process hides any shown
                    // selection window through code 2.
                    if (toApp.equals("com.android.systemui") || toApp.equals("com.google.android.gms.persistent")) {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "show recent tasks, dismiss mask layer");
                        }
                        Message msg = handler.obtainMessage(2);
                        handler.sendMessage(msg);
                    }
                    lastForegroundApp = toApp;
                }

                @Override
                public void onAppEntered(String toApp, String fromApp) {
                    // Each check below returns without a window, so code 1 is sent only when quick
                    // switch covers toApp, toApp is in monitorList, it was entered from the
                    // launcher and no skip flag is set.
                    if (PrefUtils.isQuickSwitchEnabled() && PrefUtils.isQuickSwitchTarget(toApp)) {
                        if (!monitorList.contains(toApp)) {
                            // suppress auto show dialog for non-clone-apps
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "toApp " + toApp + " not in monitor list, not show mask layer");
                            }
                            return;
                        }

                        // Moving between two entries with the same package name clears the cmx
                        // flag and shows nothing.
                        if (fromApp.equals(toApp)) {
                            PrefUtils.putBoolean("key_jump_from_cmx", false);
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "switch between original app and clone app, clear KEY_JUMP_FROM_CMX");
                            }
                            return;
                        } else if (PrefUtils.getBoolean("key_jump_from_cmx", false)) {
                            PrefUtils.putBoolean("key_jump_from_cmx", false);
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "jump from cmx, not show mask layer");
                            }
                            return;
                        }

                        // Only an entry from a launcher package leads on; any other fromApp ends
                        // here.
                        if (!AppUtils.isLauncher(fromApp)) {
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "entered from " + fromApp + " instead of launcher, not show mask layer");
                            }
                            return;
                        }

                        // The second term forces needsAccountCheck true, so this returns when an
                        // account check is needed, the count is zero or less, and toApp is not an
                        // always-show app; for example, needsAccountCheck true, count 0, not
                        // always-show, so it returns, while count 2 goes on to code 1.
                        if ((!PrefUtils.needsAccountCheck(toApp) || AccountUtils.getAccountCount(toApp) <= 0)
                                && PrefUtils.needsAccountCheck(toApp)
                                && !AppCloneManager.getInstance().getAlwaysShowApps().contains(toApp)) {
                            return;
                        }
                        Message msg = handler.obtainMessage(1);
                        msg.obj = toApp;
                        handler.sendMessage(msg);
                    } else {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "quick switch is disabled, not show mask layer");
                        }
                        return;
                    }
                }
            };
            // Stored in the map before it is added to the monitor, so a later remove can find it.
            appMonitorCallbacks.put(target, appMonitorListener);
            appMonitor.addListener(target, appMonitorListener);
        }

        // Starts the monitor when the first target is added after a stop or after removes emptied
        // it.
        if (!appMonitor.isRunning()) {
            appMonitor.start();
        }
    }

    private void removeAppLock(String target) {
        synchronized (SecondaryAccountService.this) {
            removeAppLockMonitor(target);
        }
    }

    /**
     * Must run under the service lock, as removeAppLock does; the listener is removed first, then
     * the package, and the monitor stops when its package set is empty, so removing the last of
     * two locked apps stops it.
     */
    private void removeAppLockMonitor(String target) {
        final Monitor appLockMonitor = MonitorFactory.getMonitor(4);
        MonitorListener monitorListener = applockMonitorCallbacks.get(target);
        if (monitorListener != null) {
            appLockMonitor.removeListener(target, monitorListener);
            applockMonitorCallbacks.remove(target);
        }
        appLockMonitor.removePackage(target);
        if (appLockMonitor.isRunning() && appLockMonitor.getPackages().size() == 0) {
            appLockMonitor.stop();
        }
    }

    private void removeAppMonitor(String target) {
        synchronized (SecondaryAccountService.this) {
            removeAppMonitorTarget(target);
        }
    }

    /**
     * Same order as removeAppLockMonitor: listener, then package, then a stop once the monitor has
     * no packages left.
     */
    private void removeAppMonitorTarget(String target) {
        final Monitor appMonitor = MonitorFactory.getMonitor(Monitor.MODE_PROCESS);
        MonitorListener monitorListener = appMonitorCallbacks.get(target);
        if (monitorListener != null) {
            appMonitor.removeListener(target, monitorListener);
            appMonitorCallbacks.remove(target);
        }
        appMonitor.removePackage(target);
        if (appMonitor.isRunning() && appMonitor.getPackages().size() == 0) {
            appMonitor.stop();
        }
    }

    /**
     * Adds the package to the account monitor only; this method registers no listener.
     */
    private void addAccountMonitor(String target) {
        final Monitor accountMonitor = MonitorFactory.getMonitor(Monitor.MODE_BIND_SERVICE);
        accountMonitor.addPackage(target);
    }

    /**
     * Runs without the service lock, unlike the app and lock add methods.
     */
    private void addScreenMonitor(String target) {
        final Monitor screenMonitor = MonitorFactory.getMonitor(Monitor.MODE_GLOBAL_STATE);
        screenMonitor.addPackage(target);
        if (screenMonitorCallbacks.get(target) == null) {
            ScreenStateListener screenStateListener = new ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    PrefUtils.setScreenOn(true);
                    startAppMonitor();
                    startAppLockMonitor();
                }

                @Override
                public void onScreenOff() {
                    if (accountSelectionDialog != null && accountSelectionDialog.isShown()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (DEBUG) {
                                    Log.d("SecondaryAccountService", "screen off, dismissing account selection UI...");
                                }
                                accountSelectionDialog.hide();
                            }
                        });
                    }
                    if (maskLayer != null && maskLayer.isShown()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                maskLayer.hide();
                            }

                        });
                    }
                    stopAppMonitor();
                    stopAppLockMonitor();
                }

                @Override
                public void onUserPresent() {
                    // do nothing
                }
            };
            screenMonitorCallbacks.put(target, screenStateListener);
            screenMonitor.addListener(target, screenStateListener);
        }
    }

    /**
     * Removes the listener and package but does not stop the screen monitor, even when no packages
     * remain.
     */
    private void removeScreenMonitor(String target) {
        final Monitor screenMonitor = MonitorFactory.getMonitor(Monitor.MODE_GLOBAL_STATE);
        MonitorListener monitorListener = screenMonitorCallbacks.get(target);
        if (monitorListener != null) {
            screenMonitor.removeListener(target, monitorListener);
            screenMonitorCallbacks.remove(target);
        }
        screenMonitor.removePackage(target);
    }

    /**
     * A home-key reason calls AppManager.onHomePressed and hides both shown windows after 500 ms;
     * a recent-apps reason hides only the lock window, after the same delay.
     */
    private void registerCloseDialogReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        closeDialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    if (DEBUG) {
                        Log.d("SecondaryAccountService", "HOME key pressed");
                    }
                    AppManager.onHomePressed();
                    if (accountSelectionDialog != null && accountSelectionDialog.isShown()) {
                        // The window is checked when the broadcast arrives, and the hide runs 500
                        // ms later on the handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                accountSelectionDialog.hide();
                            }
                        }, 500);
                    }
                    if (maskLayer != null && maskLayer.isShown()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                maskLayer.hide();
                            }

                        }, 500);
                    }
                }
                if (reason != null && reason.equals("recentapps")) {
                    if (maskLayer != null && maskLayer.isShown()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                maskLayer.hide();
                            }

                        }, 500);
                    }
                }
            }
        };
        registerReceiver(closeDialogReceiver, filter);
    }

    /**
     * Matches only intents with the package data scheme, and the target package is read as the
     * host of the intent data; a null host skips the update.
     */
    private void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jack.sandbox.ACTION_NOTIFICATION_ADDED");
        filter.addAction("com.jack.sandbox.ACTION_NOTIFICATION_CANCELED");
        filter.addAction("action_launching_plugin_app");
        filter.addDataScheme("package");

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Added notifications set the badge and broadcast a show request; a launching or
                // canceled broadcast clears the badge and broadcasts a dismiss request, both
                // carrying the package in extra_package_name.
                if (action.equals("com.jack.sandbox.ACTION_NOTIFICATION_ADDED")) {
                    String target = intent.getData().getHost();
                    if (target != null) {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "received notification from " + target);
                        }
                        PrefUtils.setNotificationBadge(target, true);
                        Intent displayIntent = new Intent("action_show_notification_badge");
                        displayIntent.putExtra("extra_package_name", target);
                        sendBroadcast(displayIntent);
                    }
                } else if (action.equals("action_launching_plugin_app") || action.equals("com.jack.sandbox.ACTION_NOTIFICATION_CANCELED")) {
                    String target = intent.getData().getHost();
                    if (target != null) {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "launching " + target + ", should dismiss notification badge");
                        }
                        PrefUtils.setNotificationBadge(target, false);
                        Intent dismissIntent = new Intent("action_dismiss_notification_badge");
                        dismissIntent.putExtra("extra_package_name", target);
                        sendBroadcast(dismissIntent);
                    }
                }
            }
        };
        registerReceiver(notificationReceiver, filter);
    }

    /**
     * Adds the gms package and a listener to the account monitor; on action 2 it cancels the
     * pending timeout and sends the login-status event with result "1" and the account's package
     * name.
     */
    private void registerGmsLoginMonitor() {
        Monitor accountMonitor = MonitorFactory.getMonitor(Monitor.MODE_BIND_SERVICE);
        addAccountMonitor("com.google.android.gms");
        accountMonitor.addListener("com.google.android.gms", new AccountChangeListener() {
            @Override
            public void onAccountChanged(AccountInfo account) {
                if (account.getAction() == 2) {
                    if (DEBUG) {
                        Log.d("SecondaryAccountService", "LOGIN google account " + account.getName());
                    }
                    handler.removeCallbacks(gmsLoginTimeoutTask);
                    HashMap<String, String> statisticsMap = new HashMap<String, String>();
                    statisticsMap.put("app_name", account.getPackageName());
                    statisticsMap.put("result", "1");
                    StatisticsAgent.onEvent("multiapplock_gp_login_status", statisticsMap);
                }
            }

            @Override
            public void onAccountRemoved(AccountInfo account) {
                // do nothing
            }
        });
    }

    /**
     * The data scheme is type and the host holds the account type; for com.google, any pending
     * timeout is removed before a new one is posted, so two broadcasts 30 s apart leave one
     * timeout firing 60 s after the second.
     */
    private void registerAddAccountReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jack.sandbox.ACTION_ADD_ACCOUNT");
        filter.addDataScheme("type");

        addAccountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getData().getHost();
                if (type.equals("com.google")) {
                    if (DEBUG) {
                        Log.d("SecondaryAccountService", "intend to login google account...");
                    }
                    handler.removeCallbacks(gmsLoginTimeoutTask);
                    handler.postDelayed(gmsLoginTimeoutTask, 60000);
                }
            }
        };
        registerReceiver(addAccountReceiver, filter);
    }
}
