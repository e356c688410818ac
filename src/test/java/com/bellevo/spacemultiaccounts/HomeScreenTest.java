/*
 * Drives HomeActivity through Robolectric as a user would. Four launchable device apps are
 * installed first. The activity is opened from the app's own launch intent, and then the test taps
 * grid cells, drags cells onto the shortcut and delete targets, answers the remove screen, opens
 * the settings popup and sends the app's own broadcasts. Results are read from the grid's cells,
 * from the broadcasts and services recorded on the shadow application, from the activities the
 * home screen starts, from PrefUtils and IconUtils, and from the sandbox package manager's top
 * running activity. The main looper is idled after each step so that posted work and broadcast
 * deliveries run before the assertions.
 */
package com.bellevo.spacemultiaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.service.SecondaryAccountService;
import com.bellevo.spacemultiaccounts.ui.activity.AboutActivity;
import com.bellevo.spacemultiaccounts.ui.activity.AssociatedAppActivity;
import com.bellevo.spacemultiaccounts.ui.activity.PluginInstallActivity;
import com.bellevo.spacemultiaccounts.ui.activity.PluginRemoveActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SettingActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SuggestionFeedbackActivity;
import com.bellevo.spacemultiaccounts.ui.widget.PagerSlidingTabStrip;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.google.android.gms.ads.AdView;
import com.jack.sandbox.pm.SandboxPackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the home screen does, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static final String WHATSAPP = "com.whatsapp";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String MESSENGER = "com.facebook.orca";
    private static final String NOTES = "com.example.notes";
    /**
     * The shortcut broadcasts are matched by these exact action strings.
     */
    private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    private Application app;
    /**
     * The controller is kept so a test can pause and resume the same activity instance.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Of these four apps, three show in the grid at start and NOTES is the only one offered
        // under add more.
        DeviceApps.install(app, WHATSAPP, "WhatsApp");
        DeviceApps.install(app, FACEBOOK, "Facebook");
        DeviceApps.install(app, MESSENGER, "Messenger");
        DeviceApps.install(app, NOTES, "Notes");
        // SandboxPackageManager is reached through getInstance, so a clone started in one test
        // could still be on top in the next; clearing it keeps the top-package checks independent.
        SandboxPackageManagerTop.clear();
    }

    private void start() {
        // Starting from the package's own launch intent opens the activity with the intent a
        // launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        home = controller.get();
        settle();
    }

    private void settle() {
        // Runs tasks that are already posted and those due within the next 100 ms of the paused
        // main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private GridView grid() {
        return (GridView) home.findViewById(R.id.grid_clone_app);
    }

    /**
     * Counts only the grid's child views, so the list holds what the grid has laid out now, in
     * on-screen order.
     */
    private List<String> gridLabels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            labels.add(((TextView) grid().getChildAt(i).findViewById(R.id.txt_app_name)).getText().toString());
        }
        return labels;
    }

    private View cell(String label) {
        // A label that is not shown gives index -1, and getChildAt then returns null.
        return grid().getChildAt(gridLabels().indexOf(label));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        // The shadow application records every broadcast in the order sent, including the ones the
        // tests send themselves.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    private List<Intent> startedServices() {
        List<Intent> out = new ArrayList<>();
        Intent i;
        // Each call consumes one recorded service start, so the list holds only the starts since
        // the last drain.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            out.add(i);
        }
        return out;
    }

    /**
     * Drains the service queue, so after it runs a second call sees only services started later.
     */
    private boolean serviceGot(String extra, String pkg) {
        for (Intent i : startedServices()) {
            if (pkg.equals(i.getStringExtra(extra))) {
                return true;
            }
        }
        return false;
    }

    /** Installs the clone as a user who cloned it before would have it. */
    private void cloned(String pkg) {
        IconUtils.install(pkg);
        PrefUtils.setAppEnabled(pkg, true);
    }

    private void touch(View layer, int action, View at) {
        int[] l = new int[2];
        int[] t = new int[2];
        layer.getLocationOnScreen(l);
        at.getLocationOnScreen(t);
        // The target's centre, relative to the layer: for example, a layer at (0,50) and a 100x80
        // target at (20,150) give (20-0+50, 150-50+40) = (70,140).
        float x = t[0] - l[0] + at.getWidth() / 2f;
        float y = t[1] - l[1] + at.getHeight() / 2f;
        // Down time, event time and meta state are all 0, which is enough for the view dispatch
        // used here.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
        layer.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Long-presses the app's cell and drags it onto the target view (found after the drag starts). */
    private void drag(String label, int targetId) {
        View layer = home.findViewById(R.id.drag_layer);
        View cell = cell(label);
        // DOWN goes to the drag layer before the long click, so the layer has a touch point when
        // the drag begins.
        touch(layer, MotionEvent.ACTION_DOWN, cell);
        int pos = grid().getPositionForView(cell);
        // Calls the grid's long-click listener directly, with the cell's adapter position as both
        // position and id.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), cell, pos, pos);
        // Lets the drag start and the shortcut and delete targets lay out before the target is
        // looked up and located.
        settle();
        View target = home.findViewById(targetId);
        // MOVE and UP both land on the target's centre, so the drop ends on that target.
        touch(layer, MotionEvent.ACTION_MOVE, target);
        touch(layer, MotionEvent.ACTION_UP, target);
        settle();
    }

    /**
     * Skips the touch drag and posts MSG_DRAG_ENDED straight to the activity's drag handler, with
     * the bundle it reads: the package, whether the drop succeeded, and which action was chosen.
     */
    private void dragResult(String pkg, boolean success, int action) {
        Bundle data = new Bundle();
        data.putString(HomeActivity.KEY_PACKAGE_NAME, pkg);
        data.putBoolean(HomeActivity.KEY_DROP_RESULT, success);
        data.putInt(HomeActivity.KEY_DROP_ACTION, action);
        Message msg = home.getDragHandler().obtainMessage(HomeActivity.MSG_DRAG_ENDED);
        msg.setData(data);
        home.getDragHandler().sendMessage(msg);
        settle();
    }

    private PluginRemoveActivity answerRemove(boolean confirm) {
        // The remove screen must have been started for a result; the assertion fails if the home
        // screen started anything else.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PluginRemoveActivity.class.getName(), asked.intent.getComponent().getClassName());
        PluginRemoveActivity remove = Robolectric.buildActivity(PluginRemoveActivity.class, asked.intent)
                .setup().get();
        ((CheckBox) remove.findViewById(R.id.cb_clear_data)).setChecked(true);
        remove.findViewById(confirm ? R.id.btn_remove_confirm : R.id.btn_remove_cancel).performClick();
        assertTrue(remove.isFinishing());
        // Returns the remove screen's result code and intent to the home activity the way the
        // system would deliver them.
        shadowOf(home).receiveResult(asked.intent, shadowOf(remove).getResultCode(),
                shadowOf(remove).getResultIntent());
        settle();
        return remove;
    }

    private void runInstallScreen(Intent intent) {
        // Runs the install screen the home screen asked for, then checks that it has finished
        // itself once the looper settles.
        assertEquals(PluginInstallActivity.class.getName(), intent.getComponent().getClassName());
        PluginInstallActivity install = Robolectric.buildActivity(PluginInstallActivity.class, intent)
                .setup().get();
        settle();
        assertTrue(install.isFinishing());
    }

    @Test
    public void homeOpensWithBothTabsHotAppsAndShortcut() {
        start();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Two pages, one per tab.
        assertEquals(2, pager.getAdapter().getCount());
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.indicator);
        assertEquals("Clone", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Private", ((TextView) tabs.getChildAt(1)).getText().toString());
        // Clicking the second tab brings up the private page and its grid.
        tabs.getChildAt(1).performClick();
        settle();
        assertNotNull(home.findViewById(R.id.grid_private_app));

        // Only three of the four device apps are shown; the fourth waits under add more.
        assertEquals(3, gridLabels().size());
        assertTrue(gridLabels().containsAll(java.util.Arrays.asList("WhatsApp", "Facebook", "Messenger")));
        assertTrue(home.findViewById(R.id.layout_add_more_app).isShown());
        assertTrue(home.findViewById(R.id.layout_setting).isShown());
        assertTrue(((LinearLayout) home.findViewById(R.id.adLinear)).getChildAt(0) instanceof AdView);
        // The first INSTALL_SHORTCUT broadcast is the app's own home-screen shortcut, named with
        // app_name.
        assertEquals(app.getString(R.string.app_name),
                broadcasts(INSTALL_SHORTCUT).get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The first service started on opening is SecondaryAccountService.
        assertEquals(SecondaryAccountService.class.getName(),
                startedServices().get(0).getComponent().getClassName());
    }

    @Test
    public void tappingAnAppInstallsAndStartsItsClone() {
        start();
        View cell = cell("WhatsApp");
        // Uses the cell's real adapter position so the click listener gets the item that was
        // tapped.
        grid().performItemClick(cell, grid().getPositionForView(cell), 0);
        // The monitor target is added before the install screen runs.
        assertTrue(serviceGot("add_app_monitor_target", WHATSAPP));
        runInstallScreen(shadowOf(home).getNextStartedActivity());

        assertTrue(IconUtils.isInstalled(WHATSAPP));
        assertTrue(PrefUtils.isAppEnabled(WHATSAPP));
        // The install broadcast's action string is used exactly as written; its data host carries
        // the package.
        assertEquals(WHATSAPP, broadcasts("plugin_installed without_cancel").get(0).getData().getHost());
        // Finishing the install also starts the clone in the sandbox.
        assertEquals(WHATSAPP, SandboxPackageManagerTop.pkg());

        // installed now: the next tap starts the clone at once
        SandboxPackageManagerTop.clear();
        grid().performItemClick(cell("WhatsApp"), 0, 0);
        Intent started;
        // Every activity started by the second tap belongs to the cloned package, so no install
        // screen was started again.
        while ((started = shadowOf(home).getNextStartedActivity()) != null) {
            assertEquals(WHATSAPP, started.getComponent().getPackageName());
        }
        assertEquals(WHATSAPP, SandboxPackageManagerTop.pkg());
    }

    @Test
    public void addMoreAppInstallsTheChosenAppIntoTheGrid() {
        start();
        home.findViewById(R.id.layout_add_more_app).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists only the device app that is not in the grid yet.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        assertEquals("Notes", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        runInstallScreen(shadowOf(home).getNextStartedActivity());

        assertTrue(IconUtils.isInstalled(NOTES));
        assertTrue(gridLabels().contains("Notes"));
        home.findViewById(R.id.layout_add_more_app).performClick();
        // With every device app now in the grid, add more shows a toast and opens no dialog.
        assertEquals(app.getString(R.string.home_no_more_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragOntoShortcutTargetSendsTheClonesShortcut() {
        // Installing and enabling before start makes the cell open as an existing clone.
        cloned(WHATSAPP);
        start();
        drag("WhatsApp", R.id.layout_add_shortcut);

        // Takes the last INSTALL_SHORTCUT broadcast, because the first one is the app's own
        // shortcut sent on opening.
        Intent shortcut = broadcasts(INSTALL_SHORTCUT).get(broadcasts(INSTALL_SHORTCUT).size() - 1);
        assertEquals("WhatsApp (Clone)", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut intent carries the package under the key that LaunchDelegateActivity reads.
        assertEquals(WHATSAPP, target.getStringExtra("key_appclone_package_name"));
        assertEquals(View.VISIBLE, cell("WhatsApp").getVisibility());
        // After the drop the cell shows again and the shortcut-and-delete bar is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.layout_add_shortcut_and_delete).getVisibility());
    }

    @Test
    public void dropElsewherePutsTheCellBack() {
        cloned(WHATSAPP);
        start();
        int before = broadcasts(INSTALL_SHORTCUT).size();
        // findViewById returns the first view with this id, a name label inside the grid, so the
        // drop lands on neither target.
        drag("WhatsApp", R.id.txt_app_name);

        // Dropping off target sends no shortcut.
        assertEquals(before, broadcasts(INSTALL_SHORTCUT).size());
        assertEquals(View.VISIBLE, cell("WhatsApp").getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_add_shortcut_and_delete).getVisibility());
        assertTrue(home.findViewById(R.id.layout_add_more_app).isShown());
    }

    @Test
    public void dragOntoDeleteAndConfirmRemovesTheClone() {
        cloned(WHATSAPP);
        start();
        drag("WhatsApp", R.id.layout_delete);
        // The delete icon stays shown while the remove screen waits for an answer.
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_delete_appicon).getVisibility());
        answerRemove(true);

        assertFalse(IconUtils.isInstalled(WHATSAPP));
        assertFalse(PrefUtils.isAppEnabled(WHATSAPP));
        assertFalse(gridLabels().contains("WhatsApp"));
        // Removing the clone also takes it out of the account monitor's targets.
        assertTrue(serviceGot("remove_app_monitor_target", WHATSAPP));
        assertEquals("WhatsApp (Clone)",
                broadcasts(UNINSTALL_SHORTCUT).get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(View.GONE, home.findViewById(R.id.img_delete_appicon).getVisibility());
        // the removed app is offered again under "add more"
        home.findViewById(R.id.layout_add_more_app).performClick();
        // The list now has two entries: the app that was never added and the one just removed.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void dragOntoDeleteAndCancelKeepsTheClone() {
        cloned(WHATSAPP);
        start();
        drag("WhatsApp", R.id.layout_delete);
        answerRemove(false);

        assertTrue(IconUtils.isInstalled(WHATSAPP));
        assertTrue(PrefUtils.isAppEnabled(WHATSAPP));
        assertEquals(View.VISIBLE, cell("WhatsApp").getVisibility());
        // Cancelling sends no uninstall shortcut and hides both the delete icon and the target
        // bar.
        assertTrue(broadcasts(UNINSTALL_SHORTCUT).isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.img_delete_appicon).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_add_shortcut_and_delete).getVisibility());
    }

    @Test
    public void shortcutStartsItsCloneAndRefusesUnknownPackages() {
        cloned(WHATSAPP);
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClass(app, LaunchDelegateActivity.class)
                .putExtra("key_appclone_package_name", WHATSAPP);
        Activity delegate = Robolectric.buildActivity(LaunchDelegateActivity.class, shortcut).setup().get();
        // The delegate finishes itself whether or not it can start the clone.
        assertTrue(delegate.isFinishing());
        assertEquals(WHATSAPP, SandboxPackageManagerTop.pkg());

        SandboxPackageManagerTop.clear();
        shortcut.putExtra("key_appclone_package_name", "com.unknown.app");
        delegate = Robolectric.buildActivity(LaunchDelegateActivity.class, shortcut).setup().get();
        assertTrue(delegate.isFinishing());
        // An unknown package starts nothing in the sandbox and only shows the not-available toast.
        assertNull(SandboxPackageManagerTop.pkg());
        assertEquals(app.getString(R.string.home_app_not_available), ShadowToast.getTextOfLatestToast());
    }

    private List<String> openMenu() {
        home.findViewById(R.id.layout_setting).performClick();
        // The popup is opened by the settings click and read back from the shadow application.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup menu = (ViewGroup) popup.getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Clicks every item with this title, checks that the popup closed, and returns the class of
     * the next started activity, or null when nothing was started or the intent names no
     * component.
     */
    private Class<?> clickMenu(String title) {
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(title)) {
                menu.getChildAt(i).performClick();
            }
        }
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        Intent started = shadowOf(home).getNextStartedActivity();
        return started == null ? null : started.getComponent() == null ? null
                : classOf(started.getComponent().getClassName());
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A started component whose class cannot be loaded fails the test instead of returning
            // null.
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingMenuOpensEachScreen() {
        start();
        assertEquals(java.util.Arrays.asList("Settings", "Feedback", "FAQ", "About"), openMenu());
        assertEquals(SettingActivity.class, clickMenu("Settings"));
        openMenu();
        assertEquals(SuggestionFeedbackActivity.class, clickMenu("Feedback"));
        openMenu();
        // The FAQ item must start an activity with an explicit component; its class is not pinned.
        assertNotNull(clickMenu("FAQ"));
        openMenu();
        assertEquals(AboutActivity.class, clickMenu("About"));

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        assertTrue(openMenu().contains("Forgot password"));
    }

    @Test
    public void associateAppIsInstalledAndShownOnNextResume() {
        cloned(FACEBOOK);
        start();
        // Starting with the origin app cloned installs and enables its associate app with no tap.
        assertTrue(IconUtils.isInstalled(MESSENGER));
        assertTrue(PrefUtils.isAppEnabled(MESSENGER));

        // The associate screen is checked after a pause and resume of the same activity; its
        // extras name the origin package and the associate package.
        controller.pause().resume();
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(AssociatedAppActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(FACEBOOK, shown.getStringExtra(HomeActivity.KEY_ORIGIN_APP));
        assertEquals(MESSENGER, shown.getStringExtra(HomeActivity.KEY_ASSOCIATE_APP));
        Activity screen = Robolectric.buildActivity(AssociatedAppActivity.class, shown).setup().get();
        // The associate screen's message names the associate app by its device label.
        assertTrue(((TextView) screen.findViewById(R.id.txt_associate_message)).getText().toString()
                .contains("Messenger"));
    }

    // drag result: a shortcut for an app not cloned yet enables and installs it first
    @Test
    public void shortcutDropOnAppNotClonedEnablesAndInstallsIt() {
        start();
        int before = broadcasts(INSTALL_SHORTCUT).size();
        dragResult(WHATSAPP, true, HomeActivity.ACTION_CREATE_SHORTCUT);

        assertTrue(PrefUtils.isAppEnabled(WHATSAPP));
        assertTrue(IconUtils.isInstalled(WHATSAPP));
        assertTrue(serviceGot("add_app_monitor_target", WHATSAPP));
        // No shortcut is broadcast yet; the drop only enables the app, installs it and adds its
        // monitor target.
        assertEquals(before, broadcasts(INSTALL_SHORTCUT).size());
    }

    // drag result: removing an app not enabled needs no confirmation
    @Test
    public void deleteDropOnAppNotEnabledRemovesAtOnce() {
        // Installed but never enabled, so the remove path needs no confirmation.
        IconUtils.install(WHATSAPP);
        start();
        dragResult(WHATSAPP, true, HomeActivity.ACTION_REMOVE_PLUGIN);

        // No remove screen was asked for; the clone is removed and one uninstall shortcut is sent
        // at once.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertFalse(IconUtils.isInstalled(WHATSAPP));
        assertFalse(gridLabels().contains("WhatsApp"));
        assertEquals(1, broadcasts(UNINSTALL_SHORTCUT).size());
    }

    // receiver: an installed plugin already in the grid is not added twice
    @Test
    public void pluginInstalledForAnAppInTheGridAddsNoCell() {
        start();
        app.sendBroadcast(new Intent("plugin_installed without_cancel", Uri.parse("package://" + WHATSAPP)));
        settle();
        // The grid still has three cells after the install broadcast for a package it already
        // shows.
        assertEquals(3, gridLabels().size());
    }

    // receiver: the sandbox's PACKAGE_ADDED sends the shortcut only when the user asked for one
    @Test
    public void sandboxPackageAddedSendsAskedShortcutOnly() {
        start();
        int before = broadcasts(INSTALL_SHORTCUT).size();
        app.sendBroadcast(new Intent("com.bellevo.doirplugin.PACKAGE_ADDED", Uri.parse("package://" + WHATSAPP)));
        settle();
        // No shortcut flag was set for this package, so PACKAGE_ADDED sends nothing.
        assertEquals(before, broadcasts(INSTALL_SHORTCUT).size());

        PrefUtils.setShortcutAdded(FACEBOOK, true);
        app.sendBroadcast(new Intent("com.bellevo.doirplugin.PACKAGE_ADDED", Uri.parse("package://" + FACEBOOK)));
        settle();
        // With the flag set, exactly one shortcut is sent.
        assertEquals(before + 1, broadcasts(INSTALL_SHORTCUT).size());
        app.sendBroadcast(new Intent("com.bellevo.doirplugin.PACKAGE_REMOVED", Uri.parse("package://" + FACEBOOK)));
        settle();
        // PACKAGE_REMOVED for that package sends no further INSTALL_SHORTCUT.
        assertEquals(before + 1, broadcasts(INSTALL_SHORTCUT).size());
    }

    /** The clone the sandbox stand-in last started. */
    private static final class SandboxPackageManagerTop {
        static String pkg() {
            try {
                // The top running activity of the sandbox gives the package it last started, or
                // null when none is running.
                android.content.pm.ActivityInfo top = SandboxPackageManager.getInstance().getTopRunningActivityInfo();
                return top == null ? null : top.packageName;
            } catch (android.os.RemoteException e) {
                // RemoteException is checked, so it is turned into a test failure.
                throw new AssertionError(e);
            }
        }

        static void clear() {
            try {
                String top = pkg();
                if (top != null) {
                    // Killing the top package leaves pkg() null afterwards, which the
                    // unknown-package check in the shortcut test relies on.
                    SandboxPackageManager.getInstance().killApp(top);
                }
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }
}
