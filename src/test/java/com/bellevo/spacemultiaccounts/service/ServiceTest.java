/*
 * Drives the app's background SecondaryAccountService under Robolectric through a ServiceEnv rule
 * and checks how it reacts to launcher opens, account broadcasts, key presses, screen changes and
 * notification events. Two static helpers set up a scenario: one clones WhatsApp with two
 * accounts, the other clones Instagram as a PIN-locked app. Each then starts the service with an
 * extra that names the package to watch. The service's reactions are read back through overlay
 * views looked up by id with env.window, through the next activity the app started, and through
 * the shadow NotificationManager. Much of the work runs later, so tests poll with waitForWindow or
 * waitFor, or let a fixed number of ServiceEnv.rounds pass before asserting.
 */
package com.bellevo.spacemultiaccounts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.monitor.Monitor;
import com.bellevo.spacemultiaccounts.monitor.MonitorFactory;
import com.bellevo.spacemultiaccounts.monitor.ServiceMonitor;
import com.bellevo.spacemultiaccounts.notification.NotificationMonitorService;
import com.bellevo.spacemultiaccounts.ui.activity.AccountSwitchActivity;
import com.bellevo.spacemultiaccounts.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.spacemultiaccounts.ui.activity.NewSwitchSettingActivity;
import com.bellevo.spacemultiaccounts.ui.activity.PluginInstallActivity;
import com.bellevo.spacemultiaccounts.ui.dialog.AlarmDialogWindow;
import com.bellevo.spacemultiaccounts.ui.dialog.GuideDialog;
import com.bellevo.spacemultiaccounts.ui.dialog.RateDialog;
import com.bellevo.spacemultiaccounts.ui.widget.BottomToast;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.jack.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

/** What the background service does, with the service started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Package names of the two cloned apps; they are package-private so other tests in this
     * package can use them too.
     */
    static final String WHATSAPP = "com.whatsapp";
    static final String INSTAGRAM = "com.instagram.android";

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own ServiceEnv.
     */
    @Rule
    public final ServiceEnv env = new ServiceEnv();

    /** WhatsApp cloned with a major and a minor account, the service started to watch it. */
    public static void cloneWithTwoAccounts(ServiceEnv env) throws Exception {
        env.clone(WHATSAPP, "WhatsApp");
        // The clone is enabled before the service starts; accountEventsAreRecordedReportedAndPopUp
        // later switches it off to get the guide dialog instead of no dialog.
        PrefUtils.setAppEnabled(WHATSAPP, true);
        // The add_app_monitor_target extra names WhatsApp as the package whose launches the
        // service watches.
        env.start(new Intent(env.app, SecondaryAccountService.class).putExtra("add_app_monitor_target", WHATSAPP));
        // ann is sent first, and accountEventsAreRecordedReportedAndPopUp relies on that order
        // when it expects ann as the first recorded name.
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, WHATSAPP, "ann@mail.com", "1", 1, 1);
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, WHATSAPP, "bob@mail.com", "2", 2, 1);
    }

    /** Instagram cloned as a private (locked) app with PIN 1234, the service started to lock it. */
    static void lockedInstagram(ServiceEnv env) throws Exception {
        env.clone(INSTAGRAM, "Instagram");
        // The clone flag and the lock PIN are stored before the service starts, and the PIN pad
        // later accepts 1234.
        PrefUtils.setCloned(INSTAGRAM, true);
        PrefUtils.setAppLockPassword("1234");
        // The add_applock_monitor_target extra makes the service guard Instagram with the PIN pad
        // rather than the account window.
        env.start(new Intent(env.app, SecondaryAccountService.class).putExtra("add_applock_monitor_target", INSTAGRAM));
    }

    /**
     * Takes the next entry off the shadow's queue of started activities, so each call returns the
     * intent from the action just before it.
     */
    private Intent nextActivity() {
        return shadowOf(env.app).getNextStartedActivity();
    }

    /**
     * Maps each digit to its key through c - '0'; for example, "1234" clicks lock_key_1,
     * lock_key_2, lock_key_3 and lock_key_4 in order. A non-digit such as 'a' gives 49 and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void type(View window, String pin) {
        int[] keys = {R.id.lock_key_0, R.id.lock_key_1, R.id.lock_key_2, R.id.lock_key_3, R.id.lock_key_4,
                R.id.lock_key_5, R.id.lock_key_6, R.id.lock_key_7, R.id.lock_key_8, R.id.lock_key_9};
        for (char c : pin.toCharArray()) {
            window.findViewById(keys[c - '0']).performClick();
        }
    }

    @Test
    public void openingCloneFromLauncherShowsAccountSelection() throws Exception {
        cloneWithTwoAccounts(env);
        env.openClone(WHATSAPP);
        // waitForWindow polls until an overlay holding major_avatar appears, and window returns
        // that overlay's root, so the minor avatar and the app label are found in the same window.
        assertTrue(env.waitForWindow(R.id.major_avatar));
        View window = env.window(R.id.major_avatar);
        assertNotNull(window.findViewById(R.id.minor_avatar));
        assertEquals("WhatsApp", ((TextView) window.findViewById(R.id.cmx_account_selection_app_name)).getText());
    }

    @Test
    public void windowSwitchesAccountsOpensMenuAndHides() throws Exception {
        cloneWithTwoAccounts(env);
        env.openClone(WHATSAPP);
        assertTrue(env.waitForWindow(R.id.major_avatar));
        // Two rounds of the service's queued work pass before the first click.
        ServiceEnv.rounds(2);
        // the major avatar starts the device app itself and hides the window
        env.click(R.id.major_avatar);
        // The major avatar removes the window at once, with no rounds in between.
        assertNull(env.window(R.id.major_avatar));
        assertEquals(WHATSAPP, nextActivity().getComponent().getPackageName());
        // Putting WhatsApp in front and then the launcher mimics the user leaving, so the next
        // openClone is a new launch.
        env.leaveTo(WHATSAPP);

        // the minor avatar starts the clone as the minor account
        env.leaveTo(ServiceEnv.LAUNCHER);
        env.openClone(WHATSAPP);
        assertTrue(env.waitForWindow(R.id.minor_avatar));
        env.click(R.id.minor_avatar);
        // Unlike the major avatar, the minor avatar's window is only checked after two rounds have
        // passed.
        ServiceEnv.rounds(2);
        assertNull(env.window(R.id.minor_avatar));
        assertEquals(WHATSAPP, nextActivity().getComponent().getPackageName());
        env.leaveTo(WHATSAPP);

        // overflow menu: turn off opens the quick-switch setting
        env.leaveTo(ServiceEnv.LAUNCHER);
        env.openClone(WHATSAPP);
        assertTrue(env.waitForWindow(R.id.cmx_toolbar_menu));
        env.click(R.id.cmx_toolbar_menu);
        env.click(R.id.cmx_toolbar_menu_turn_off);
        Intent setting = nextActivity();
        // The turn-off item opens the quick-switch setting screen for the same package, which is
        // passed as key_appclone_package_name.
        assertEquals(NewSwitchSettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals(WHATSAPP, setting.getStringExtra("key_appclone_package_name"));
        ServiceEnv.rounds(8);
        assertNull(env.window(R.id.major_avatar));

        // Home hides it
        env.leaveTo(ServiceEnv.LAUNCHER);
        env.openClone(WHATSAPP);
        assertTrue(env.waitForWindow(R.id.major_avatar));
        // Home is sent as ACTION_CLOSE_SYSTEM_DIALOGS with reason homekey, the broadcast the
        // platform sends on a Home press.
        env.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ServiceEnv.rounds(4);
        assertNull(env.window(R.id.major_avatar));

        // Back hides it
        env.leaveTo(ServiceEnv.LAUNCHER);
        env.openClone(WHATSAPP);
        assertTrue(env.waitForWindow(R.id.major_avatar));
        // Back is delivered straight to the overlay's root view as a key-up, and the window is
        // gone without any rounds.
        env.window(R.id.major_avatar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(env.window(R.id.major_avatar));
    }

    @Test
    public void lockedAppAsksPinAndOffersForgotPassword() throws Exception {
        lockedInstagram(env);
        env.openClone(INSTAGRAM);
        // lock_key_0 identifies the PIN pad overlay.
        assertTrue(env.waitForWindow(R.id.lock_key_0));
        View lock = env.window(R.id.lock_key_0);
        // A wrong PIN shows the applock_wrong_pin message, and after four rounds the pad is still
        // shown.
        type(lock, "0000");
        assertEquals(env.app.getString(R.string.applock_wrong_pin),
                ((TextView) lock.findViewById(R.id.lock_message)).getText().toString());
        ServiceEnv.rounds(4);
        assertNotNull(env.window(R.id.lock_key_0));
        // The PIN stored in lockedInstagram dismisses the pad.
        type(lock, "1234");
        ServiceEnv.rounds(4);
        assertNull(env.window(R.id.lock_key_0));

        // A safe question is stored before the next open, and the forgot-password item then leads
        // to the safe-question screen in reset mode.
        PrefUtils.setSafeQuestion("Pet?", "Rex");
        env.leaveTo(ServiceEnv.LAUNCHER);
        env.openClone(INSTAGRAM);
        assertTrue(env.waitForWindow(R.id.cmx_toolbar_applock_menu));
        env.click(R.id.cmx_toolbar_applock_menu);
        env.click(R.id.menu_forgot_password);
        Intent forgot = nextActivity();
        assertEquals(AppLockSafeQuestionActivity.class.getName(), forgot.getComponent().getClassName());
        assertTrue(forgot.getBooleanExtra("password_reset", false));
        ServiceEnv.rounds(8);
        assertNull(env.window(R.id.lock_key_0));
    }

    @Test
    public void accountEventsAreRecordedReportedAndPopUp() throws Exception {
        cloneWithTwoAccounts(env);
        // Both accounts added during setup are recorded, in the order they were broadcast.
        List<String> names = AccountUtils.getAccountNames(WHATSAPP);
        assertEquals(2, names.size());
        assertEquals("ann@mail.com", names.get(0));

        // a Google login after the add-account request reports result 1
        ShadowLog.clear();
        // The add-account request with a com.google type comes before the account change from the
        // Google services package, and that order gives result=1.
        env.app.sendBroadcast(new Intent("com.jack.sandbox.ACTION_ADD_ACCOUNT", Uri.parse("type://com.google")));
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, "com.google.android.gms", "me@gmail.com", "g1", 1, 2);
        assertTrue(MonitorRulesTest.loginResults().contains("result=1"));

        // removing the last major account of an app whose clone is on pops nothing to offer
        env.account(ServiceMonitor.ACTION_ACCOUNT_REMOVED, WHATSAPP, "bob@mail.com", "2", 2, 3);
        env.account(ServiceMonitor.ACTION_ACCOUNT_REMOVED, WHATSAPP, "ann@mail.com", "1", 1, 3);
        // Removing both accounts leaves the count at zero; with the clone still enabled, no dialog
        // appears.
        assertEquals(0, AccountUtils.getAccountCount(WHATSAPP));
        assertNull(env.window(R.id.common_dialog_title));
        // with the clone off it pops the monthly guide, whose use button installs the clone
        PrefUtils.setAppEnabled(WHATSAPP, false);
        // The account is added back and removed again so there is once more a last account to
        // remove, now with the clone off.
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, WHATSAPP, "ann@mail.com", "1", 1, 1);
        env.account(ServiceMonitor.ACTION_ACCOUNT_REMOVED, WHATSAPP, "ann@mail.com", "1", 1, 3);
        assertTrue(env.waitForWindow(R.id.common_dialog_title));
        View guide = env.window(R.id.common_dialog_title);
        // The guide's right button is its use action and opens the plugin install screen.
        guide.findViewById(R.id.common_dialog_right_button).performClick();
        assertEquals(PluginInstallActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /**
     * Scans every posted notification for the one whose custom content view uses
     * notification_bar_layout. It returns null when there is none, which the tests use both to
     * wait for the bar to appear and to check that it was cleared.
     */
    public static Notification accountNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentView != null && n.contentView.getLayoutId() == R.layout.notification_bar_layout) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void accountNotificationShowsBadgeOpensSwitchAndClears() throws Exception {
        cloneWithTwoAccounts(env);
        // waitFor polls the callable until it returns true, so the assertion fails only if the bar
        // never appears.
        assertTrue(ServiceEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accountNotification(env.app) != null;
            }
        }));
        // FLAG_NO_CLEAR keeps the account bar from being swiped away or removed by clear-all.
        assertTrue((accountNotification(env.app).flags & Notification.FLAG_NO_CLEAR) != 0);

        // A notification-added broadcast for WhatsApp turns on the second account's badge in the
        // bar.
        env.app.sendBroadcast(new Intent("com.jack.sandbox.ACTION_NOTIFICATION_ADDED", Uri.parse("package://" + WHATSAPP)));
        ServiceEnv.rounds(3);
        // The RemoteViews are applied into a throwaway FrameLayout to get real views whose
        // visibility can be checked and that can be clicked.
        View bar = accountNotification(env.app).contentView.apply(env.app, new FrameLayout(env.app));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.second_account_icon_badge).getVisibility());

        bar.findViewById(R.id.second_account_root).performClick();
        Intent open = nextActivity();
        assertEquals(AccountSwitchActivity.class.getName(), open.getComponent().getClassName());
        // The default of -2 makes a missing extra fail differently from a wrong index.
        assertEquals(1, open.getIntExtra("ClickAccountIcon", -2));

        // The ClearApp broadcast for the package removes the account bar.
        env.app.sendBroadcast(new Intent("com.secondaccount.intent.action.ClearApp")
                .putExtra("key_appclone_package_name", WHATSAPP));
        ServiceEnv.rounds(2);
        assertNull(accountNotification(env.app));
    }

    @Test
    public void screenOffStopsMonitorsAndScreenOnRestarts() throws Exception {
        cloneWithTwoAccounts(env);
        env.openClone(WHATSAPP);
        assertTrue(env.waitForWindow(R.id.major_avatar));
        // Screen off removes the window, stops the process monitor and monitor 4, and stores
        // key_screen_on as false; the default of true makes a missing key fail.
        env.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServiceEnv.idle();
        assertNull(env.window(R.id.major_avatar));
        assertTrue(!MonitorFactory.getMonitor(Monitor.MODE_PROCESS).isRunning() && !MonitorFactory.getMonitor(4).isRunning());
        assertFalse(PrefUtils.getBoolean("key_screen_on", true));
        env.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ServiceEnv.idle();
        // Screen on starts both monitors again, and the process monitor still lists WhatsApp.
        assertTrue(MonitorFactory.getMonitor(Monitor.MODE_PROCESS).isRunning() && MonitorFactory.getMonitor(4).isRunning());
        assertTrue(MonitorFactory.getMonitor(Monitor.MODE_PROCESS).getPackages().contains(WHATSAPP));
    }

    @Test
    public void cloneRemovedAndAddedAgainBeforeItsInstallIsWatched() throws Exception {
        cloneWithTwoAccounts(env);
        // the start command's scan of the installed clones
        ServiceEnv.rounds(3);
        // controller.get returns the running service, so start commands are sent to it directly
        // with start ids 2 and 3, following env.start.
        SecondaryAccountService service = env.controller.get();
        // The clone is unwatched, uninstalled, watched again while not installed, and only then
        // installed. Opening it must still show the window, so the later install is picked up.
        service.onStartCommand(new Intent().putExtra("remove_app_monitor_target", WHATSAPP), 0, 2);
        SandboxPackageManager.getInstance().uninstallPackage(WHATSAPP);
        service.onStartCommand(new Intent().putExtra("add_app_monitor_target", WHATSAPP), 0, 3);
        ServiceEnv.rounds(3);
        SandboxPackageManager.getInstance().installPackage(WHATSAPP);
        env.openClone(WHATSAPP);
        assertTrue(env.waitForWindow(R.id.major_avatar));
    }

    @Test
    public void overlaysShowAndAct() throws Exception {
        // Only installed, with no accounts, since these overlays are shown directly.
        env.install(WHATSAPP, "WhatsApp");
        // titles is indexed by type - 1, so type 1 expects common_dialog_text_title and type 4 the
        // notification-listener title, each formatted with the label of the package passed as
        // call_in_app.
        int[] titles = {R.string.common_dialog_text_title, R.string.alarm_dialog_switch_text_title,
                R.string.alarm_dialog_enable_permission_text_title,
                R.string.alarm_dialog_enable_notification_listener_permission_text_title};
        for (int type = 1; type <= 4; type++) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_dialog_type", type);
            bundle.putString("call_in_app", WHATSAPP);
            GuideDialog.getInstance().show(bundle);
            ServiceEnv.idle();
            View guide = env.window(R.id.common_dialog_title);
            String title = ((TextView) guide.findViewById(R.id.common_dialog_title)).getText().toString();
            assertEquals(env.app.getString(titles[type - 1], "WhatsApp"), title);
            // The left button closes each guide before the next type is shown.
            guide.findViewById(R.id.common_dialog_left_button).performClick();
            ServiceEnv.idle();
            assertNull(env.window(R.id.common_dialog_title));
        }

        RateDialog.getInstance().show(null);
        ServiceEnv.idle();
        env.click(R.id.common_dialog_right_button);
        ServiceEnv.idle();
        // The rate dialog's right button opens the store page for this app's own package and
        // closes the dialog.
        assertEquals("http://play.google.com/store/apps/details?id=" + env.app.getPackageName(),
                nextActivity().getDataString());
        assertNull(env.window(R.id.common_dialog_right_button));

        AlarmDialogWindow.getInstance().show(null);
        ServiceEnv.idle();
        env.click(R.id.alarm_dialog_right_button);
        ServiceEnv.idle();
        assertNull(env.window(R.id.alarm_dialog_right_button));

        // The toast is visible as soon as show returns and is gone after fourteen rounds.
        new BottomToast(env.app).show("Saved", 2000);
        assertEquals("Saved", ((TextView) env.window(R.id.bottom_toast_text).findViewById(R.id.bottom_toast_text)).getText());
        ServiceEnv.rounds(14);
        assertNull(env.window(R.id.bottom_toast_text));

        // Checks the manifest: this package declares exactly the notification listener service,
        // protected by the permission the system requires to bind it.
        List<ResolveInfo> listeners = env.app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(env.app.getPackageName()), 0);
        assertEquals(NotificationMonitorService.class.getName(), listeners.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", listeners.get(0).serviceInfo.permission);
    }

    @Test
    public void bootstrapServiceKeepsServiceInForeground() throws Exception {
        // Starting the service puts it in the foreground with an ongoing notification.
        SecondaryAccountService service = env.start(new Intent(env.app, SecondaryAccountService.class));
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertNotNull(ongoing);
        Intent started;
        // Drains the queue of started services until BootstrapService turns up; started is null if
        // it was never started.
        while ((started = shadowOf(env.app).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(BootstrapService.class.getName())) {
            // skip the other services the app starts
        }
        assertNotNull(started);
        // The bootstrap service is built from the captured intent and must post its foreground
        // notification under the same id as the main service.
        BootstrapService bootstrap = Robolectric.buildService(BootstrapService.class, started).create()
                .startCommand(0, 1).get();
        assertEquals(shadowOf(service).getLastForegroundNotificationId(),
                shadowOf(bootstrap).getLastForegroundNotificationId());
        assertNotNull(shadowOf(bootstrap).getLastForegroundNotification());
    }
}
