/*
 * Tests, under Robolectric, the upgrade popup built from a setting pulled from UpgradeTestEnv's
 * local server: a new version 5 whose forced-dialog range covers or leaves out app version 1, with
 * feature texts for each language. Each test first pulls a setting through
 * PullUpgradePopupSettingTask, then shows or checks the dialog through UpgradeDialogWrapper's
 * singleton. The tests cover texts chosen by the system language with English as the fallback, no
 * repeat after Not now, the two Update now targets that follow the app channel, and no dialog when
 * the app version is out of range.
 */
package com.bellevo.spacemultiaccounts.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.HomeActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullUpgradePopupSettingTask;
import com.bellevo.spacemultiaccounts.upgrade.download.UpgradeDownloader;
import com.bellevo.spacemultiaccounts.upgrade.pref.CommonPreferencesManager;
import com.bellevo.spacemultiaccounts.upgrade.ui.UpgradeDialogWrapper;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.jack.support.hash.Md5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The upgrade dialog from a pulled popup setting. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    /**
     * Texts exist for en and fr only; a locale without an entry, such as de in the second test,
     * shows the en texts.
     */
    private static final String TEXTS = "[{\"language\":\"en\",\"exampleA\":\"Faster start\",\"exampleB\":\"Fewer ads\","
            + "\"exampleC\":\"New icons\"},{\"language\":\"fr\",\"exampleA\":\"Démarrage rapide\","
            + "\"exampleB\":\"Moins de pubs\",\"exampleC\":\"Nouvelles icônes\"}]";

    /**
     * A new one is made for each test; it clears the upgrade singletons on creation and on close,
     * so no test sees another's state.
     */
    private UpgradeTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new UpgradeTestEnv();
    }

    @After
    public void tearDown() {
        env.close();
    }

    /** Pulls a popup setting for version 5 shown to app versions low..high (the app is 1). */
    private void pullPopup(long low, long high, String apkMd5) {
        // Serves a version file that names "p" plus low as the popup setting's MD5, next to the
        // setting itself; in the second test apkMd5 is the MD5 of the APK already at the save
        // path, which Update now then opens.
        env.serveSetting("appclone_cloud_popup_setting_version.json", "cloud_upgrade_popup_setting", "p" + low,
                "appclone_cloud_popup_upgrade_setting.json", "{\"versionCode\":5,\"forceDialogVersionLow\":" + low
                        + ",\"forceDialogVersionHigh\":" + high + ",\"notifyInterval\":24,\"apkUrl\":"
                        + "\"http://127.0.0.1/apk/CloneApp-5.apk\",\"apkMD5\":\"" + apkMd5 + "\",\"newVersionExplain\":" + TEXTS + "}");
        new PullUpgradePopupSettingTask(env.app).pull();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Shows the dialog, clicks Update now and returns the activity the click started; the click
     * must also dismiss the dialog.
     */
    private static Intent clickUpdateNow(Activity activity) {
        UpgradeDialogWrapper.getInstance().showUpgradeDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.upgrade_now).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void homeShowsDialogInSystemLanguageOncePerInterval() throws Exception {
        pullPopup(0, 10, "");
        Intent launch = env.app.getPackageManager().getLaunchIntentForPackage(env.app.getPackageName());
        // Starts HomeActivity as the launcher would; the dialog does not appear at once, so the
        // loop idles the main looper every 50 ms, for up to 100 × 50 ms = 5 s, until one shows.
        Robolectric.buildActivity(HomeActivity.class, launch).setup();
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.msgFeatureSubTitle).contains("5"));
        assertEquals("Démarrage rapide", text(dialog, R.id.msg1));
        assertEquals("Moins de pubs", text(dialog, R.id.msg2));
        assertEquals("Nouvelles icônes", text(dialog, R.id.msg3));

        // Not now must dismiss the dialog, and with a 24-hour notifyInterval it must not be due
        // again right away.
        dialog.findViewById(R.id.not_now).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());
    }

    @Test
    @Config(qualifiers = "de")
    public void updateNowOpensStorePageOrDownloadedApk() throws Exception {
        // where the automatic download (UpgradeDownloader) saves the APK
        File apk = new File(UpgradeDownloader.getInstance(env.app).getSavePath());
        // A tiny file that starts with the ZIP signature bytes stands as the already downloaded
        // APK.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        pullPopup(0, 10, Md5Utils.getFileMd5(apk));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        UpgradeDialogWrapper.getInstance().showUpgradeDialog(activity);
        assertEquals("Faster start", text(ShadowDialog.getLatestDialog(), R.id.msg1));
        // With the channel left null by env's reset, Update now opens this package's Play Store
        // page.
        Intent store = clickUpdateNow(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + env.app.getPackageName(),
                store.getDataString());

        // Channel "default" makes Update now install the saved APK instead.
        ReflectionHelpers.setStaticField(AppUtils.class, "sChannel", "default");
        Intent install = clickUpdateNow(activity);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The APK is handed over as a content URI with a read grant; the query must give the saved
        // file's name, which needs the FileProvider root cache that env clears.
        try (Cursor c = env.app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(apk.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void versionOutOfRangeShowsNothing() {
        // The range 2 to 10 leaves out app version 1, so no dialog is due and the last show time
        // keeps its default 0.
        pullPopup(2, 10, "");
        assertFalse(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());
        assertEquals(0, CommonPreferencesManager.getInstance().getLastUpgradeDialogShowTime());
    }
}
