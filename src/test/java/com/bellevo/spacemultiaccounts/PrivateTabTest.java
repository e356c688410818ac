/*
 * Drives the home screen's second page under Robolectric. It covers the first-visit guide over the
 * grid cells, the PIN lock with its set, confirm and enter prompts, the safe-question handoff, the
 * browser chooser that starts a private clone install, and the package broadcasts that keep or
 * clear the cloned flag. Each test seeds PrefUtils and DeviceApps, then calls start() or
 * startUnlocked(), which build HomeActivity and step the main looper until the page settles. The
 * helpers act through views and read results from prompt(), the shadow's started intents,
 * nextService() and PrefUtils. The home field is set only by start(), so every view helper needs
 * start() to have run first.
 */
package com.bellevo.spacemultiaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.service.SecondaryAccountService;
import com.bellevo.spacemultiaccounts.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.spacemultiaccounts.ui.activity.PluginInstallActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SettingActivity;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.jack.privatealbum.AlbumActivity;
import com.jack.sandbox.pm.SandboxPackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The private tab (HomeActivity's second page). */
@RunWith(RobolectricTestRunner.class)
public class PrivateTabTest {
    /**
     * Used both as installed device packages and as the package extra the install intent is
     * expected to carry.
     */
    private static final String CHROME = "com.android.chrome";
    private static final String FIREFOX = "org.mozilla.firefox";
    /**
     * Indexed by digit value, so type("1234") clicks KEYS[1], KEYS[2], KEYS[3] and KEYS[4] in
     * turn; the order must match the digits 0 to 9.
     */
    private static final int[] KEYS = {R.id.app_lock_key_0, R.id.app_lock_key_1, R.id.app_lock_key_2,
            R.id.app_lock_key_3, R.id.app_lock_key_4, R.id.app_lock_key_5, R.id.app_lock_key_6,
            R.id.app_lock_key_7, R.id.app_lock_key_8, R.id.app_lock_key_9};

    private Application app;
    /**
     * Replaced by each start() call, so a second start() in one test reads the new activity's
     * views.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does and switches to the private tab. */
    private void start() {
        // The launch intent makes HomeActivity receive the same intent the launcher sends.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume before the pager is moved without a scroll
        // animation.
        home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1, false);
        // The private apps are loaded off the main thread; the tutorial starts 500 ms after the
        // page change.
        for (int i = 0; i < 50 && (i < 8 || grid().isShown() && !grid().getChildAt(0)
                .findViewById(R.id.txt_app_name).isShown()); i++) {
            // The loop settles at least 8 times (800 ms of looper time, past the 500 ms tutorial
            // delay) and at most 50 times. After the first 8 it stops once the grid is hidden, as
            // behind the lock screen, or once the first cell's name label is shown.
            settle();
        }
    }

    /** A returning user: guide seen, PIN and safe question set, the lock open. */
    private void startUnlocked(String... browsers) {
        for (String pkg : browsers) {
            // The package name doubles as the label, which is why the browser test later expects
            // CHROME as a cell's text.
            DeviceApps.install(app, pkg, pkg);
        }
        // These three settings make start() land on the enter-PIN prompt instead of the guide or
        // the set-PIN prompt.
        PrefUtils.setPrivateGuideFinished(true);
        PrefUtils.setAppLockPassword("1234");
        PrefUtils.setSafeQuestion("Pet?", "Rex");
        start();
        type("1234");
        // Callers rely on the grid being open when this returns.
        assertEquals(View.VISIBLE, grid().getVisibility());
    }


    private void settle() {
        // idleFor advances the main looper's clock and runs posts due within 100 ms; the real
        // sleep gives work off the main thread time to post back. An interrupt fails the test as
        // an AssertionError.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private GridView grid() {
        return (GridView) home.findViewById(R.id.grid_private_app);
    }

    private View lock() {
        return home.findViewById(R.id.appLockScreenView);
    }

    private String prompt() {
        return ((TextView) lock().findViewById(R.id.app_lock_prompt)).getText().toString();
    }

    private void type(String pin) {
        for (char c : pin.toCharArray()) {
            // A character other than a digit gives an index outside 0..9 and throws
            // ArrayIndexOutOfBoundsException.
            lock().findViewById(KEYS[c - '0']).performClick();
        }
        // One settle after all digits, so the lock screen handles the complete PIN before the
        // caller checks the prompt.
        settle();
    }

    private void tapCell(int position) {
        // The child index is passed as both the position and the id.
        grid().performItemClick(grid().getChildAt(position), position, position);
        settle();
    }

    /** The shown TextView with the string, or null. */
    private TextView shownText(View root, int stringId) {
        String text = app.getString(stringId);
        // A hidden subtree is skipped, so text inside a GONE guide counts as absent and
        // assertNull(guide(...)) checks visibility, not just existence.
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        // Depth-first in child order; the first exact match wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) root).getChildAt(i), stringId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TextView guide(int stringId) {
        // Searching from the decor view finds guides placed anywhere in the window, not only
        // inside the grid.
        return shownText(home.getWindow().getDecorView(), stringId);
    }

    /** Taps the guide that shows the string. */
    private void tapGuide(int stringId) {
        View v = guide(stringId);
        // Climbs to the nearest ancestor with a click listener, since the tap handler may sit on
        // the bubble rather than on its text; a null from guide() throws here.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    /**
     * Checks that the bubble straddles the name label's horizontal center and starts exactly at
     * the label's bottom. For a label at x=100 and width 80, the center is 140, so the bubble must
     * start left of 140 and end right of it.
     */
    private void assertGuideBelow(int stringId, int cell) {
        View bubble = (View) guide(stringId).getParent();
        View name = grid().getChildAt(cell).findViewById(R.id.txt_app_name);
        int[] b = new int[2];
        int[] n = new int[2];
        bubble.getLocationOnScreen(b);
        name.getLocationOnScreen(n);
        float center = n[0] + name.getWidth() / 2f;
        assertTrue(b[0] < center && center < b[0] + bubble.getWidth());
        assertEquals(n[1] + name.getHeight(), b[1]);
    }

    private Intent nextService() {
        Intent i = shadowOf(app).getNextStartedService();
        // Drains the started-service queue up to the first intent carrying the monitor extra;
        // earlier intents are consumed, and null is returned once the queue is empty.
        while (i != null && !i.hasExtra("add_applock_monitor_target")) {
            i = shadowOf(app).getNextStartedService();
        }
        return i;
    }

    private Dialog chooser() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog can be an old dismissed one, so null here means no chooser is open.
        return d != null && d.isShowing() ? d : null;
    }

    private void chooserRow(int row) {
        ListView list = (ListView) chooser().findViewById(R.id.listView);
        // The row is a child index in the chooser's list.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** The first visit's guide, one page a cell, then the page that closes it. */
    private void walkThroughTheGuide() {
        assertFalse(PrefUtils.isPrivateGuideFinished());
        // Cell 0 gets the browser bubble, cell 1 the photo bubble, and then a title page follows
        // whose tap closes the guide.
        assertGuideBelow(R.string.appclone_private_guide_browser, 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tutorial_bg).getVisibility());
        tapGuide(R.string.appclone_private_guide_browser);
        assertNull(guide(R.string.appclone_private_guide_browser));
        assertGuideBelow(R.string.appclone_private_guide_photo, 1);
        tapGuide(R.string.appclone_private_guide_photo);
        assertNotNull(guide(R.string.private_tutorial_title));
        tapGuide(R.string.private_tutorial_title);
        assertNull(guide(R.string.private_tutorial_title));
    }

    @Test
    public void firstVisitGuidesThroughTheCellsThenShowsTheLockScreen() {
        start();
        walkThroughTheGuide();
        // With no stored PIN, the end of the guide leads to the set-PIN prompt while the grid
        // stays hidden.
        assertEquals(View.VISIBLE, lock().getVisibility());
        assertEquals(View.GONE, grid().getVisibility());
        assertEquals(app.getString(R.string.private_lock_set_pin), prompt());
        assertTrue(PrefUtils.isPrivateGuideFinished());
    }

    @Test
    public void withAppLockOffTheGuideEndsOnCellsThatOpenTheChooserAndTheAlbum() {
        DeviceApps.install(app, CHROME, "Chrome");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // One click on the lock row turns the app lock off, which is why the guide ends on the
        // open grid.
        setting.findViewById(R.id.setting_app_lock).performClick();
        start();
        walkThroughTheGuide();
        assertTrue(PrefUtils.isPrivateGuideFinished());
        assertEquals(View.GONE, lock().getVisibility());
        assertEquals(View.VISIBLE, grid().getVisibility());
        // Cell 0 opens the browser chooser because CHROME is installed; cell 1 starts
        // AlbumActivity.
        tapCell(0);
        assertNotNull(chooser());
        chooser().dismiss();
        tapCell(1);
        assertEquals(AlbumActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the next visit shows the cells again, with no guide
        start();
        assertNull(guide(R.string.appclone_private_guide_browser));
        assertEquals(View.VISIBLE, grid().getVisibility());
    }

    @Test
    public void newPinIsEnteredTwiceStoredAndThenTheSafeQuestionIsSet() {
        PrefUtils.setPrivateGuideFinished(true);
        start();
        // The first entry of a new PIN only moves to the confirm prompt; nothing is stored yet.
        type("2580");
        assertEquals(app.getString(R.string.private_lock_confirm_pin), prompt());
        type("2580");
        assertEquals("2580", PrefUtils.getAppLockPassword());

        // Storing the PIN is followed by a request for the safe question through
        // startActivityForResult.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppLockSafeQuestionActivity.class.getName(), asked.intent.getComponent().getClassName());
        AppLockSafeQuestionActivity question = Robolectric.buildActivity(AppLockSafeQuestionActivity.class,
                asked.intent).setup().get();
        ((EditText) question.findViewById(R.id.safe_question_edit)).setText("First school?");
        ((EditText) question.findViewById(R.id.safe_answer_edit)).setText("Elm Road");
        question.findViewById(R.id.safe_question_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
        // Handing the question screen's result back to home completes setup and opens the grid.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(question).getResultIntent());
        settle();

        assertEquals(View.GONE, lock().getVisibility());
        assertEquals(View.VISIBLE, grid().getVisibility());
    }

    @Test
    public void aMismatchedSecondPinIsRefused() {
        PrefUtils.setPrivateGuideFinished(true);
        start();
        type("1111");
        type("2222");
        assertEquals(app.getString(R.string.private_lock_pin_mismatch), prompt());
        // A mismatch stores nothing, and no safe-question request follows.
        assertEquals("", PrefUtils.getAppLockPassword());
        assertEquals(View.VISIBLE, lock().getVisibility());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneUnlocks() {
        PrefUtils.setPrivateGuideFinished(true);
        PrefUtils.setAppLockPassword("1234");
        PrefUtils.setSafeQuestion("Pet?", "Rex");
        start();
        assertEquals(app.getString(R.string.private_lock_enter_pin), prompt());
        type("4321");
        assertEquals(app.getString(R.string.private_lock_wrong_pin), prompt());
        assertEquals(View.VISIBLE, lock().getVisibility());
        type("1234");
        assertEquals(View.GONE, lock().getVisibility());
        assertEquals(View.VISIBLE, grid().getVisibility());
        // With a safe question already stored, unlocking requests nothing.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void withoutSafeQuestionTheStoredPinIsResetInstead() {
        PrefUtils.setPrivateGuideFinished(true);
        PrefUtils.setAppLockPassword("1234");
        start();
        // A stored PIN without a safe question gives the set-PIN prompt. The old PIN then counts
        // as a new first entry, so 1234 followed by 9876 mismatches, and the next pair of 9876
        // entries is stored.
        assertEquals(app.getString(R.string.private_lock_set_pin), prompt());
        type("1234");
        assertEquals(View.VISIBLE, lock().getVisibility());
        type("9876");
        assertEquals(app.getString(R.string.private_lock_pin_mismatch), prompt());
        type("9876");
        type("9876");
        assertEquals("9876", PrefUtils.getAppLockPassword());
        assertNotNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void browserCellChoosesInstallsAndStartsAPrivateClone() throws Exception {
        startUnlocked(CHROME, FIREFOX);
        // Drains services started at launch, so the later call returns the one sent for this
        // install.
        nextService();
        tapCell(0);
        // The title is the check-app string formatted with the browser label.
        assertEquals(app.getString(R.string.appclone_check_private_app_title,
                app.getString(R.string.appclone_private_browser)),
                ((TextView) chooser().findViewById(R.id.simple_dialog_title)).getText().toString());
        // One row for each installed candidate.
        assertEquals(2, ((ListView) chooser().findViewById(R.id.listView)).getCount());
        // The first row is preselected, so confirming picks CHROME.
        chooser().findViewById(R.id.simple_dialog_positive).performClick();
        settle();

        assertNull(chooser());
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(PluginInstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(CHROME, install.getStringExtra("key_appclone_package_name"));
        assertTrue(install.getBooleanExtra("extra_private_app", false));
        // The monitor service receives the same package, so the clone is watched by the lock.
        Intent monitor = nextService();
        assertEquals(SecondaryAccountService.class.getName(), monitor.getComponent().getClassName());
        assertEquals(CHROME, monitor.getStringExtra("add_applock_monitor_target"));

        // Building the install activity performs the install, marks the package cloned and starts
        // it inside the sandbox.
        Robolectric.buildActivity(PluginInstallActivity.class, install).setup();
        settle();
        assertTrue(IconUtils.isInstalled(CHROME));
        assertTrue(PrefUtils.isCloned(CHROME));
        assertEquals(CHROME, SandboxPackageManager.getInstance().getTopRunningActivityInfo().packageName);
        // the home screen puts the new private app into its cell
        assertEquals(CHROME, ((TextView) grid().getChildAt(0).findViewById(R.id.txt_app_name)).getText().toString());
    }

    @Test
    public void anUpdateKeepsThePrivateBrowserClonedAndARemovalDoesNot() throws Exception {
        DeviceApps.install(app, CHROME, CHROME);
        SandboxPackageManager.getInstance().installPackage(CHROME);
        PrefUtils.setCloned(CHROME, true);
        startUnlocked();
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CHROME));
        // A removal carrying EXTRA_REPLACING is treated as an update, so the cloned flag survives.
        app.sendBroadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        settle();
        assertTrue(PrefUtils.isCloned(CHROME));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CHROME)));
        // The added broadcast is followed by a removal without the replacing extra, which clears
        // the flag.
        app.sendBroadcast(removed);
        settle();
        assertFalse(PrefUtils.isCloned(CHROME));
    }

    @Test
    public void aRowKeptFromALongerChooserFallsBackToTheFirst() {
        startUnlocked(CHROME, FIREFOX);
        tapCell(0);
        // Selects FIREFOX, the second row, before that package is removed.
        chooserRow(1);
        chooser().dismiss();
        shadowOf(app.getPackageManager()).deletePackage(FIREFOX);
        tapCell(0);
        // With one candidate left, the kept row index 1 is out of range, so confirming picks row 0
        // (CHROME).
        assertEquals(1, ((ListView) chooser().findViewById(R.id.listView)).getCount());
        chooser().findViewById(R.id.simple_dialog_positive).performClick();
        settle();
        assertEquals(CHROME, shadowOf(home).getNextStartedActivity().getStringExtra("key_appclone_package_name"));
    }

    @Test
    public void tutorialBubbleStacksItsVisibleChildrenWithTheirMargins() {
        ViewGroup bubble = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.view_tutorial_bubble, null);
        View tall = new View(app);
        tall.setMinimumHeight(40);
        View gone = new View(app);
        gone.setVisibility(View.GONE);
        View last = new View(app);
        last.setMinimumHeight(10);
        bubble.addView(tall);
        bubble.addView(gone);
        bubble.addView(last);
        ((ViewGroup.MarginLayoutParams) last.getLayoutParams()).topMargin = 5;
        // The margin is set after addView, on the layout params the bubble created, so it affects
        // measurement.
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bubble.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), unbounded);
        // Children report positions relative to the bubble, so text.getLeft() of 0 means no
        // horizontal inset.
        bubble.layout(50, 100, 350, 100 + bubble.getMeasuredHeight());
        View text = bubble.findViewById(R.id.tutorial_bubble_text);
        assertEquals(0, text.getLeft());
        assertEquals(text.getBottom(), tall.getTop());
        // The GONE child takes no space, so last starts 5 px below tall.
        assertEquals(tall.getBottom() + 5, last.getTop());
        // The bubble extends past its last child's bottom.
        assertTrue(last.getBottom() < bubble.getHeight());
    }

    @Test
    public void browserCellWithoutCandidateShowsTheNoAppGuide() {
        startUnlocked();
        tapCell(0);
        // With no browser installed, no chooser opens; the no-app guide is shown and nothing
        // starts.
        assertNull(chooser());
        assertNotNull(guide(R.string.appclone_no_private_app_toast));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void chooserRowTapTogglesTheSelection() {
        startUnlocked(CHROME, FIREFOX);
        tapCell(0);
        chooserRow(0); // the preselected first row: now nothing is selected
        // With the selection cleared, confirming starts nothing.
        chooser().findViewById(R.id.simple_dialog_positive).performClick();
        settle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void screenOffClosesTheGuidesAndScreenOnLocksAgain() {
        start();
        assertNotNull(guide(R.string.appclone_private_guide_browser));
        // Screen-off hides the first-visit guide.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertNull(guide(R.string.appclone_private_guide_browser));
        type("1234");
        type("1234");
        PrefUtils.setSafeQuestion("Pet?", "Rex");
        // The safe question is stored directly, and an empty OK result is returned to home's
        // pending request to finish setup.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        settle();
        assertEquals(View.GONE, lock().getVisibility());

        // Screen-on locks the page again, now with the enter-PIN prompt.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals(View.VISIBLE, lock().getVisibility());
        assertEquals(app.getString(R.string.private_lock_enter_pin), prompt());
    }
}
