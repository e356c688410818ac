package com.bellevo.spacemultiaccounts.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.bellevo.spacemultiaccounts.DeviceApps;
import com.bellevo.spacemultiaccounts.monitor.Monitor;
import com.bellevo.spacemultiaccounts.monitor.MonitorFactory;
import com.bellevo.spacemultiaccounts.monitor.ServiceMonitor;
import com.jack.sandbox.pm.SandboxPackageManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test rule: a device with a launcher and a cloned app, the service as the app starts it (stopped
 * after the test).
 */
public final class ServiceEnv extends ExternalResource {
    static final String LAUNCHER = "com.android.launcher3";

    public final Application app = RuntimeEnvironment.getApplication();
    ServiceController<SecondaryAccountService> controller;

    /** Drops the singletons a previous test left (monitors, window caches, dialogs, sandbox). */
    @Override
    protected void before() throws Exception {
        ((Map<?, ?>) field(MonitorFactory.class, "monitors").get(null)).clear();
        for (String name : new String[]{"ui.dialog.AccountSelectionManager", "ui.dialog.AppLockManager",
                "ui.dialog.GuideDialog", "ui.dialog.RateDialog"}) {
            field(Class.forName("com.bellevo.spacemultiaccounts." + name), "sInstance").set(null, null);
        }
        field(Class.forName("com.bellevo.spacemultiaccounts.ui.dialog.AlarmDialogWindow"), "instance").set(null, null);
        field(SandboxPackageManager.class, "sInstance").set(null, null);
        install(LAUNCHER, "Launcher");
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        foreground(LAUNCHER);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A launchable device app. */
    void install(String pkg, String label) throws Exception {
        DeviceApps.install(app, pkg, label);
    }

    /** A device app installed into the sandbox. */
    public void clone(String pkg, String label) throws Exception {
        install(pkg, label);
        SandboxPackageManager.getInstance().installPackage(pkg);
    }

    /** Starts the service with an intent, as HomeActivity does. */
    public SecondaryAccountService start(Intent intent) {
        controller = Robolectric.buildService(SecondaryAccountService.class, intent).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** A usage event that moves pkg to the front now (a moment later than the last one). */
    void foreground(String pkg) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = Shadow.extract(usm);
        shadow.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(System.currentTimeMillis() - 1).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /** Lets the monitors poll n times (150 ms of the fake clock each). */
    static void rounds(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Monitor.POLL_INTERVAL));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user goes to pkg (e.g. the launcher) and the monitors see it (a launcher is skipped once). */
    void leaveTo(String pkg) {
        foreground(pkg);
        rounds(6);
    }

    /** The sandbox starts the clone: the host app comes to the front with the clone on top. */
    void openClone(String pkg) throws Exception {
        SandboxPackageManager.getInstance().launchApp(pkg, null);
        foreground(app.getPackageName());
    }

    /** The sandbox reports an account event for pkg (ServiceMonitor's broadcast). */
    public void account(String action, String pkg, String name, String id, int type, int accountAction) {
        Intent intent = new Intent(action, Uri.parse("package://" + pkg));
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_NAME, name);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_ID, id);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_TYPE, type);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_ACTION, accountAction);
        app.sendBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows shown now. */
    List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The shown window holding a view with id, or null. */
    View window(int id) {
        for (View w : windows()) {
            if (w.findViewById(id) != null) {
                return w;
            }
        }
        return null;
    }

    /** Clicks the view with id in the shown window holding it. */
    void click(int id) {
        window(id).findViewById(id).performClick();
    }

    /** Runs the monitors until a window holding a view with id shows; false if none does. */
    boolean waitForWindow(final int id) throws Exception {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return window(id) != null;
            }
        });
    }

    /** Runs the main looper until done holds (the monitors poll on their own threads), at most 100 rounds. */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            // the monitors poll every 150 ms of the (fake) clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
