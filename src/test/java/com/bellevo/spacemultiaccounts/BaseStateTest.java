/*
 * Checks the app state that other screens read, under Robolectric: the bundled app config held by
 * AppCloneManager, the per-package flags in PrefUtils and the lists built from them, and the
 * account records that ServiceMonitor builds from ACCOUNT_CHANGED broadcasts and AccountUtils
 * reads back. Each test takes the running application in setUp. The account test also runs a local
 * HTTP server, so the home screen's avatar download is checked from broadcast to file on disk.
 */
package com.bellevo.spacemultiaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.application.CMApplication;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.monitor.ServiceMonitor;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

/** The shared state: bundled config, sandbox install set, preferences, accounts. */
@RunWith(RobolectricTestRunner.class)
public class BaseStateTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configGivesHotAppsPrivateTagsAndLists() throws Exception {
        assertTrue(app instanceof CMApplication);
        AppCloneManager manager = AppCloneManager.getInstance();

        AppConfigInfo whatsapp = manager.getAppConfigs().get("com.whatsapp");
        assertEquals("Hot", whatsapp.appTag);
        // The config list puts this hot-tagged entry first, so list order is checked here and not
        // only map membership.
        assertEquals(whatsapp, manager.getAppConfigList().get(0));
        // the icon path names a bundled asset
        InputStream icon = app.getAssets().open(whatsapp.iconPath);
        // A read that is not -1 proves the asset holds at least one byte, not just that the path
        // opens.
        assertTrue(icon.read() != -1);
        icon.close();

        assertEquals(Arrays.asList("Private_Browser", "Private_Album"), manager.getPrivateAppTags());
        assertEquals("com.facebook.orca", AppCloneManager.associateApps.get("com.facebook.katana"));
        assertTrue(AppCloneManager.autoKillApps.contains("com.instagram.android"));
        assertTrue(manager.getUnsupportedPackages().contains("com.snapchat.android"));
        assertTrue(AppCloneManager.isAppHidden("com.google.android.gms"));
        // private (browser) apps stay out of the account monitor, hot apps do not
        assertTrue(manager.isExcluded("com.android.chrome"));
        assertFalse(manager.isExcluded("com.whatsapp"));
    }

    @Test
    public void perPackageFlagsFeedTheirLists() {
        PrefUtils.setAppEnabled("com.whatsapp", true);
        PrefUtils.setAppEnabled("com.facebook.katana", true);
        // Enabling and then disabling the same package leaves it out of getCloneApps, so the
        // latest flag counts and not any earlier true.
        PrefUtils.setAppEnabled("com.facebook.katana", false);
        // setCloned alone puts the package in the locked list and makes it count as cloned and
        // plugin-installed below, but it never makes it a clone app.
        PrefUtils.setCloned("com.android.chrome", true);

        assertEquals(Collections.singletonList("com.whatsapp"), PrefUtils.getCloneApps());
        assertEquals(Collections.singletonList("com.android.chrome"), PrefUtils.getLockedApps());
        assertTrue(PrefUtils.isMonitorTarget("com.whatsapp"));
        assertTrue(PrefUtils.isCloneEnabled("com.whatsapp"));
        assertFalse(PrefUtils.isCloneEnabled("com.facebook.katana"));
        assertTrue(AppCloneManager.getInstance().isAppCloned("com.android.chrome"));
        assertTrue(PrefUtils.isPluginInstalled("com.android.chrome"));
        assertTrue(PrefUtils.isPluginInstalled("com.whatsapp"));
        // The package enabled and then disabled counts as neither enabled nor plugin-installed.
        assertFalse(PrefUtils.isPluginInstalled("com.facebook.katana"));

        // one badge flag drives the avatar badge and the grid badge
        PrefUtils.setNotificationBadge("com.whatsapp", true);
        assertTrue(PrefUtils.hasNotificationBadge("com.whatsapp"));
        assertTrue(PrefUtils.isBadgeVisible("com.whatsapp"));
        assertTrue(PrefUtils.shouldShowBadge("com.whatsapp"));
        PrefUtils.setNotificationBadge("com.whatsapp", false);
        assertFalse(PrefUtils.shouldShowBadge("com.whatsapp"));
        PrefUtils.setPackageUpdated("com.whatsapp", true);
        // With the notification badge off, the package-updated flag alone turns the grid badge
        // back on.
        assertTrue(PrefUtils.shouldShowBadge("com.whatsapp"));
    }

    @Test
    public void recordedAccountsGiveNamesLettersAndAvatars() throws Exception {
        ServiceMonitor monitor = new ServiceMonitor();
        // The monitor starts before any broadcast is sent and stops only after the main looper
        // idles, because Robolectric delivers the broadcasts on that looper.
        monitor.start();
        sendAccount("com.facebook.katana", "john.doe@gmail.com", "100200300", 1, null);
        // the sandbox reports anna with her avatar's address, served here on this machine
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/anna.png", exchange -> {
            // A content length of 3 matches the three bytes written, and that is the file length
            // asserted at the end.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        sendAccount("com.facebook.katana", "anna", "77", 2,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/anna.png");
        // Runs the queued broadcast deliveries so both accounts are recorded before the monitor
        // stops.
        shadowOf(Looper.getMainLooper()).idle();
        monitor.stop();

        assertEquals(2, AccountUtils.getAccountCount("com.facebook.katana"));
        // Names and user ids come back in the order the broadcasts were sent.
        assertEquals(Arrays.asList("john.doe@gmail.com", "anna"),
                AccountUtils.getAccountNames("com.facebook.katana"));
        assertEquals(Arrays.asList("100200300", "77"), AccountUtils.getUserList("com.facebook.katana"));
        // callers may change the list they get without touching the record
        AccountUtils.getAccounts("com.facebook.katana").clear();
        assertEquals(2, AccountUtils.getAccountCount("com.facebook.katana"));

        // The nickname is the first account's name up to its @; an id with no account gives an
        // empty string, not null.
        assertEquals("john.doe", PrefUtils.getNickname("com.facebook.katana", "100200300"));
        assertEquals("", PrefUtils.getNickname("com.facebook.katana", "unknown"));

        // the home screen downloads the avatars of a config app with avatarState 2; found through the id
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Polls up to 250 times with 20 ms sleeps (about 5 s), idling the main looper on each pass
        // so posted results can run, until account 77 has an avatar path.
        for (int i = 0; i < 250 && PrefUtils.getAvatarPath("com.facebook.katana", "77").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        // The stored path is a URI string; its file holds exactly the 3 bytes the server sent.
        assertEquals(3, new File(Uri.parse(PrefUtils.getAvatarPath("com.facebook.katana", "77")).getPath()).length());
        // The account sent with no icon address gets no avatar path.
        assertEquals("", PrefUtils.getAvatarPath("com.facebook.katana", "100200300"));
        assertFalse(PrefUtils.isLoggedIn());
    }

    /**
     * Builds an ACCOUNT_CHANGED broadcast whose data URI host is the package; iconUrl may be null,
     * as it is for the first account.
     */
    private void sendAccount(String pkg, String name, String id, int type, String iconUrl) {
        Intent intent = new Intent(ServiceMonitor.ACTION_ACCOUNT_CHANGED, Uri.parse("package://" + pkg));
        intent.putExtra(ServiceMonitor.EXTRA_ICON_URL, iconUrl);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_NAME, name);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_ID, id);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_TYPE, type);
        app.sendBroadcast(intent);
    }
}
