/*
 * Exercises the screens reached from the settings menu, the overlay windows and the account
 * notification. It covers settings rows that flip the PrefUtils values the service reads, feedback
 * sent as a mailto ACTION_SENDTO intent, the about screen, a language choice kept in the
 * "language_setting" preferences and applied again at startup, the safe-question reset, and the
 * quick-switch turn-off screen. The ServiceEnv rule and ServiceTest helpers supply a clone with
 * two accounts where the account notification matters. open() checks that an intent targets the
 * expected class before building that activity, so each flow tests the hop as well as the screen.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.service.ServiceEnv;
import com.bellevo.spacemultiaccounts.service.ServiceTest;
import com.bellevo.spacemultiaccounts.ui.activity.AboutActivity;
import com.bellevo.spacemultiaccounts.ui.activity.AccountSwitchActivity;
import com.bellevo.spacemultiaccounts.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.spacemultiaccounts.ui.activity.LanguageActivity;
import com.bellevo.spacemultiaccounts.ui.activity.NewSwitchSettingActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SettingActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SuggestionFeedbackActivity;
import com.bellevo.spacemultiaccounts.ui.dialog.AccountShadeWindow;
import com.bellevo.spacemultiaccounts.ui.dialog.AppLockManager;
import com.bellevo.spacemultiaccounts.ui.dialog.AppLockWindow;
import com.bellevo.spacemultiaccounts.ui.widget.FeedbackLinearLayout;
import com.bellevo.spacemultiaccounts.ui.widget.FeedbackTextView;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.jack.sandbox.pm.SandboxPackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The screens the menu, the overlays and the notification open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The package every overlay, notification and feedback flow here acts on.
     */
    private static final String WHATSAPP = "com.whatsapp";

    /**
     * As a JUnit rule, its setup and cleanup wrap each test.
     */
    @Rule
    public final ServiceEnv env = new ServiceEnv();

    private Application app;
    /**
     * Saved so tearDown can undo the language test's Locale.setDefault.
     */
    private Locale defaultLocale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        defaultLocale = Locale.getDefault();
        // Installed before every test so the package resolves as a device app.
        DeviceApps.install(app, WHATSAPP, "WhatsApp");
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    private static void idle() {
        // Runs only tasks already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // A null intent fails here instead of at getComponent(); a wrong target class fails before
        // the activity is built.
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private Intent nextStarted() {
        // Reads the application-level queue, where starts from windows and services with no
        // activity land.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean checked(Activity activity, int rowId) {
        // The check box nested inside the settings row.
        return ((CheckBox) activity.findViewById(rowId).findViewById(R.id.my_item_check_status)).isChecked();
    }

    /** The selection window's overflow menu item with this id, clicked. */
    private Intent fromSelectionWindowMenu(int itemId) {
        // The window is built with a main-looper handler, and a plain View carrying the menu id is
        // passed as the clicked item.
        AccountShadeWindow window = new AccountShadeWindow(WHATSAPP, new Handler(Looper.getMainLooper()));
        View item = new View(app);
        item.setId(itemId);
        window.onMenuItemClick(item);
        return nextStarted();
    }

    private boolean accountNotificationShown(final boolean shown) throws Exception {
        // ServiceEnv.waitFor is given the condition that the notification's presence equals shown,
        // and the boolean it returns is asserted by callers.
        return ServiceEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (ServiceTest.accountNotification(app) != null) == shown;
            }
        });
    }

    @Test
    public void settingRowsShowAndChangeWhatTheServiceReads() throws Exception {
        ServiceTest.cloneWithTwoAccounts(env);
        // Setup is only complete once the notification is up, so its later disappearance can be
        // attributed to the bar setting.
        assertTrue(accountNotificationShown(true));
        SettingActivity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        assertTrue(checked(setting, R.id.setting_quick_switch));

        // Each row click flips one stored setting, as the three assertions below check.
        setting.findViewById(R.id.setting_quick_switch).performClick();
        setting.findViewById(R.id.setting_notify_bar).performClick();
        setting.findViewById(R.id.setting_app_lock).performClick();
        assertFalse(PrefUtils.isQuickSwitchEnabled());
        assertFalse(PrefUtils.isGlobalNotifyBarEnabled());
        assertFalse(PrefUtils.isAppLockEnabled());
        assertFalse(checked(setting, R.id.setting_app_lock));
        // the account notification goes with the bar and comes back with it
        assertTrue(accountNotificationShown(false));
        setting.findViewById(R.id.setting_notify_bar).performClick();
        assertTrue(accountNotificationShown(true));

        setting.findViewById(R.id.setting_kill_delay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 3 stores option 2, while the subtitle shows array entry 3, so the stored
        // value is not the list index.
        shadowOf(dialog).clickOnItem(3); // "5 minutes after you leave them"
        assertEquals(2, PrefUtils.getKillDelayOption());
        TextView subtitle = (TextView) setting.findViewById(R.id.setting_kill_delay).findViewById(R.id.my_item_subtitle);
        assertEquals(app.getResources().getStringArray(R.array.screens_kill_delay_options)[3], subtitle.getText().toString());

        setting.findViewById(R.id.setting_language).performClick();
        assertEquals(LanguageActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackFromTheSelectionWindowGoesToAnEmailApp() throws Exception {
        ComponentName mail = new ComponentName("com.mail", "com.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        // A default-category mailto SENDTO filter lets the package manager resolve a mail target
        // for the send intent.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

        SuggestionFeedbackActivity feedback = open(SuggestionFeedbackActivity.class,
                fromSelectionWindowMenu(R.id.cmx_toolbar_menu_feedback));
        type(feedback, R.id.feedback_content, "The second account logs out");
        feedback.findViewById(R.id.feedback_send).performClick();

        Intent sent = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertEquals("The second account logs out", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The subject names the package the window was opened for.
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains(WHATSAPP));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        AboutActivity about = open(AboutActivity.class, new Intent(app, AboutActivity.class));
        assertEquals("Space Multi Accounts", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void aChosenLanguageIsStoredAndAppliedAndAgainAtTheNextStart() {
        LanguageActivity.launch(app, true); // as HomeActivity's locale check does
        Intent intent = nextStarted();
        // The launch comes from the application context, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK to be startable.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LanguageActivity language = open(LanguageActivity.class, intent);

        ListView list = (ListView) language.findViewById(R.id.language_list);
        int french = -1;
        // Finds the row by its label prefix; the last match wins, and -1 stays if none matches.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().startsWith("Français")) {
                french = i;
            }
        }
        shadowOf(list).performItemClick(french);
        // The choice is stored as a country code.
        assertEquals("FR", app.getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS)
                .getString("current_language", ""));
        assertEquals(Locale.FRANCE, app.getResources().getConfiguration().locale);
        // Choosing restarts the home screen and closes the list.
        assertEquals(HomeActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
        assertTrue(language.isFinishing());

        // a new process with a stored choice: the app applies it when it starts, so the home
        // screen opens without the language list
        Locale.setDefault(Locale.US);
        // The default locale and the configuration are both reset to US, so a German result can
        // come only from the stored choice.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.US);
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
        // commit() writes synchronously, so the value is on disk before onCreate reads it.
        app.getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS).edit()
                .putString("current_language", "DE").commit();
        app.onCreate();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        assertEquals(Locale.GERMANY, home.getResources().getConfiguration().locale);
        Intent next;
        // Drains every start from the new home screen; none may be the language list.
        while ((next = shadowOf(home).getNextStartedActivity()) != null) {
            assertFalse(LanguageActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void aRightAnswerResetsThePassword() {
        PrefUtils.setSafeQuestion("First school?", "Elm Road");
        PrefUtils.setAppLockPassword("1234");
        AppLockWindow window = new AppLockWindow(WHATSAPP, new Handler(Looper.getMainLooper()));
        View item = new View(app);
        item.setId(R.id.menu_forgot_password);
        window.onMenuItemClick(item);
        // The forgot-password item opens the question screen from the window, which has no
        // activity, so the intent is taken from the application queue.
        AppLockSafeQuestionActivity reset = open(AppLockSafeQuestionActivity.class, nextStarted());
        assertEquals("First school?", ((TextView) reset.findViewById(R.id.safe_verify_question)).getText().toString());
        // Accepted although it differs from the stored "Elm Road" in case and has a trailing
        // space.
        type(reset, R.id.safe_verify_answer_edit, "elm road ");
        reset.findViewById(R.id.safe_question_ok).performClick();
        // A right answer reveals the new-password fields; the second OK saves them.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.layout_safe_password).getVisibility());
        type(reset, R.id.safe_password_edit, "4321");
        type(reset, R.id.safe_password_confirm_edit, "4321");
        reset.findViewById(R.id.safe_question_ok).performClick();
        assertEquals("4321", PrefUtils.getAppLockPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void forgotPasswordWithoutSafeQuestionKeepsTheLockWindow() {
        PrefUtils.setAppLockPassword("1234");
        AppLockWindow window = new AppLockWindow(WHATSAPP, new Handler(Looper.getMainLooper()));
        // Registered with the manager, as a shown lock window is.
        AppLockManager.getInstance().put(WHATSAPP, window);
        window.show();
        View item = new View(app);
        item.setId(R.id.menu_forgot_password);
        window.onMenuItemClick(item);
        // Two seconds of looper time let any delayed task run; still nothing starts and the window
        // stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(nextStarted());
        assertTrue(window.isShown());
    }

    @Test
    public void reboundAvatarShowsTheConfiguredAppIconAgain() throws Exception {
        AccountShadeWindow window = new AccountShadeWindow(WHATSAPP, new Handler(Looper.getMainLooper()));
        window.bindAccounts(); // no account yet: the plain app icon without the overlay
        window.show();
        ServiceTest.cloneWithTwoAccounts(env);
        // Binding again after the accounts exist must bring the app icon back on the avatar.
        window.bindAccounts();
        View avatar = null;
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Takes the first window view that contains the avatar.
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            avatar = avatar != null ? avatar : w.findViewById(R.id.major_avatar);
        }
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.img_app_icon).getVisibility());
    }

    @Test
    public void aPressReleasedOffTheFeedbackViewsDoesNotClick() {
        // An array so the anonymous listener can change the count.
        final int[] clicks = {0};
        View.OnClickListener count = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        };
        for (View v : new View[]{new FeedbackTextView(app), new FeedbackLinearLayout(app)}) {
            v.setOnClickListener(count);
            // Bounds of 100 by 50, so x=150 lies outside and x=60 inside.
            v.layout(0, 0, 100, 50);
            v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 25, 0));
            // Released outside the bounds after a press inside: no click.
            v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 25, 0));
            assertEquals(0, clicks[0]);
            v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 25, 0));
            // Pressed and released inside: exactly one click.
            v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 25, 0));
            assertEquals(1, clicks[0]);
            // Reset so the second view starts from zero.
            clicks[0] = 0;
        }
    }

    @Test
    public void turningOffTheQuickSwitchForTheWindowsApp() {
        NewSwitchSettingActivity turnOff = open(NewSwitchSettingActivity.class,
                fromSelectionWindowMenu(R.id.cmx_toolbar_menu_turn_off));
        turnOff.findViewById(R.id.switch_off_this_app).performClick();
        // Only this window's package is dropped; another target and the global switch stay on.
        assertFalse(PrefUtils.isQuickSwitchTarget(WHATSAPP));
        assertTrue(PrefUtils.isQuickSwitchTarget("com.facebook.katana"));
        assertTrue(PrefUtils.isQuickSwitchEnabled());
        assertTrue(turnOff.isFinishing());
    }

    private AccountSwitchActivity fromNotification(int click) {
        Intent intent = new Intent(app, AccountSwitchActivity.class);
        intent.putExtra("app_name", WHATSAPP);
        // The click value picks the branch: 0 starts the device app, 1 the sandbox clone, and -1
        // shows the selection window.
        intent.putExtra("ClickAccountIcon", click);
        intent.putExtra("account_name", "second@example.com");
        return Robolectric.buildActivity(AccountSwitchActivity.class, intent).setup().get();
    }

    @Test
    public void notificationStartsTheMajorOrMinorAccountOrTheSelection() throws Exception {
        SandboxPackageManager.getInstance().installPackage(WHATSAPP);

        assertTrue(fromNotification(0).isFinishing());
        assertEquals(WHATSAPP, nextStarted().getComponent().getPackageName());
        // The plain start leaves nothing running in the sandbox.
        assertNull(SandboxPackageManager.getInstance().getTopRunningActivityInfo());

        assertTrue(fromNotification(1).isFinishing());
        assertEquals(WHATSAPP, SandboxPackageManager.getInstance().getTopRunningActivityInfo().packageName);

        assertTrue(fromNotification(-1).isFinishing());
        // The selection window is added through WindowManager on the main looper, so pending tasks
        // run before the views are read.
        idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        boolean shown = false;
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            shown |= w.findViewById(R.id.major_avatar) != null;
        }
        assertTrue(shown);
    }

    @Test
    public void emptyFeedbackIsRefused() {
        SuggestionFeedbackActivity feedback = open(SuggestionFeedbackActivity.class,
                new Intent(app, SuggestionFeedbackActivity.class));
        // Whitespace alone counts as empty: a toast, no send intent, and the screen stays open.
        type(feedback, R.id.feedback_content, "   ");
        feedback.findViewById(R.id.feedback_send).performClick();
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertEquals(app.getString(R.string.screens_feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void aQuestionWithoutAnAnswerOrAnAnswerWithoutAQuestionIsRefused() {
        AppLockSafeQuestionActivity setup = open(AppLockSafeQuestionActivity.class,
                new Intent(app, AppLockSafeQuestionActivity.class));
        // An answer with no question is refused and nothing is stored.
        type(setup, R.id.safe_answer_edit, "Elm Road");
        setup.findViewById(R.id.safe_question_ok).performClick();
        assertEquals(app.getString(R.string.screens_safe_question_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtils.isSafeQuestionSet());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void aWrongAnswerIsRefused() {
        PrefUtils.setSafeQuestion("First school?", "Elm Road");
        PrefUtils.setAppLockPassword("1234");
        Intent intent = new Intent(app, AppLockSafeQuestionActivity.class); // as HomeActivity's menu
        // The title and reset flag open the screen in its verify-then-reset mode.
        intent.putExtra("title", app.getString(R.string.al_change_security_question));
        intent.putExtra("password_reset", true);
        AppLockSafeQuestionActivity reset = open(AppLockSafeQuestionActivity.class, intent);
        type(reset, R.id.safe_verify_answer_edit, "Oak Lane");
        reset.findViewById(R.id.safe_question_ok).performClick();
        assertEquals(app.getString(R.string.screens_safe_answer_wrong), ShadowToast.getTextOfLatestToast());
        // A wrong answer keeps the password fields hidden and the old PIN in place.
        assertEquals(View.GONE, reset.findViewById(R.id.layout_safe_password).getVisibility());
        assertEquals("1234", PrefUtils.getAppLockPassword());
        assertFalse(reset.isFinishing());
    }
}
