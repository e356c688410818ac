package com.bellevo.spacemultiaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.application.CMApplication;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.model.PackageItem;
import com.bellevo.spacemultiaccounts.monitor.ServiceMonitor;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.jack.sandbox.pm.SandboxPackageManager;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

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
        assertEquals(whatsapp, manager.getAppConfigList().get(0));
        // the icon path names a bundled asset
        InputStream icon = app.getAssets().open(whatsapp.iconPath);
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
    public void privateCellsOfferDeviceBrowsersNotYetChosen() {
        DeviceApps.install(app, "com.android.chrome", "Chrome");
        DeviceApps.install(app, "org.mozilla.firefox", "Firefox");
        DeviceApps.install(app, "com.whatsapp", "WhatsApp");
        AppCloneManager manager = AppCloneManager.getInstance();

        HashMap<String, ArrayList<PackageItem>> map = new HashMap<>();
        map.put("Private_Browser", new ArrayList<PackageItem>());
        map.put("Private_Album", new ArrayList<PackageItem>());
        assertNull(manager.getPrivateAppItem(map, 0));
        List<PackageItem> candidates = manager.getPrivateAppCandidates(map, 0);
        List<String> names = new ArrayList<>();
        for (PackageItem item : candidates) {
            names.add(item.mPkgName);
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("com.android.chrome", "org.mozilla.firefox"), names);

        // once Chrome is the chosen browser it is the cell's app and no longer a candidate
        for (PackageItem item : candidates) {
            if (item.mPkgName.equals("com.android.chrome")) {
                map.get("Private_Browser").add(item);
            }
        }
        assertEquals("com.android.chrome", manager.getPrivateAppItem(map, 0).mPkgName);
        List<PackageItem> left = manager.getPrivateAppCandidates(map, 0);
        assertEquals(1, left.size());
        assertEquals("org.mozilla.firefox", left.get(0).mPkgName);
        // the album cell has no apps to pick, a position without a tag has no answer
        assertTrue(manager.getPrivateAppCandidates(map, 1).isEmpty());
        assertNull(manager.getPrivateAppCandidates(map, 2));
    }

    @Test
    public void deviceAppInstallsIntoSandboxStartsAndUninstalls() throws Exception {
        DeviceApps.install(app, "com.whatsapp", "WhatsApp");
        SandboxPackageManager sandbox = SandboxPackageManager.getInstance();

        assertFalse(IconUtils.isInstalled("com.whatsapp"));
        assertTrue(IconUtils.canInstall("com.whatsapp"));
        assertTrue(IconUtils.install("com.whatsapp"));
        assertTrue(IconUtils.isInstalled("com.whatsapp"));
        assertFalse(IconUtils.canInstall("com.whatsapp"));
        List<PackageInfo> infos = IconUtils.getInstalledPackages();
        assertEquals("com.whatsapp", infos.get(0).packageName);
        assertEquals("WhatsApp", new PackageItem(app, infos.get(0)).mLabel);

        // starting the clone puts it on top, opens the app and clears its badge
        PrefUtils.setNotificationBadge("com.whatsapp", true);
        final List<Intent> launches = new ArrayList<>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent intent) {
                launches.add(intent);
            }
        }, launchingFilter());
        assertTrue(IconUtils.launchApp("com.whatsapp", null, true, 1));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityInfo top = sandbox.getTopRunningActivityInfo();
        assertEquals("com.whatsapp", top.packageName);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", started.getComponent().getPackageName());
        assertEquals(1, launches.size());
        assertEquals("com.whatsapp", launches.get(0).getData().getHost());

        sandbox.uninstallPackage("com.whatsapp");
        assertFalse(IconUtils.isInstalled("com.whatsapp"));
        assertTrue(IconUtils.getInstalledPackages().isEmpty());
        // a clone that is not installed does not start; an app not on the device cannot install
        assertFalse(IconUtils.launchApp("com.whatsapp", null, false, 1));
        assertFalse(IconUtils.install("com.not.on.device"));
        assertFalse(IconUtils.canInstall("com.not.on.device"));
    }

    private static android.content.IntentFilter launchingFilter() {
        android.content.IntentFilter filter = new android.content.IntentFilter("action_launching_plugin_app");
        filter.addDataScheme("package");
        return filter;
    }

    @Test
    public void perPackageFlagsFeedTheirLists() {
        PrefUtils.setAppEnabled("com.whatsapp", true);
        PrefUtils.setAppEnabled("com.facebook.katana", true);
        PrefUtils.setAppEnabled("com.facebook.katana", false);
        PrefUtils.setCloned("com.android.chrome", true);

        assertEquals(Collections.singletonList("com.whatsapp"), PrefUtils.getCloneApps());
        assertEquals(Collections.singletonList("com.android.chrome"), PrefUtils.getLockedApps());
        assertTrue(PrefUtils.isMonitorTarget("com.whatsapp"));
        assertTrue(PrefUtils.isCloneEnabled("com.whatsapp"));
        assertFalse(PrefUtils.isCloneEnabled("com.facebook.katana"));
        assertTrue(AppCloneManager.getInstance().isAppCloned("com.android.chrome"));
        assertTrue(PrefUtils.isPluginInstalled("com.android.chrome"));
        assertTrue(PrefUtils.isPluginInstalled("com.whatsapp"));
        assertFalse(PrefUtils.isPluginInstalled("com.facebook.katana"));

        // one badge flag drives the avatar badge and the grid badge
        PrefUtils.setNotificationBadge("com.whatsapp", true);
        assertTrue(PrefUtils.hasNotificationBadge("com.whatsapp"));
        assertTrue(PrefUtils.isBadgeVisible("com.whatsapp"));
        assertTrue(PrefUtils.shouldShowBadge("com.whatsapp"));
        PrefUtils.setNotificationBadge("com.whatsapp", false);
        assertFalse(PrefUtils.shouldShowBadge("com.whatsapp"));
        PrefUtils.setPackageUpdated("com.whatsapp", true);
        assertTrue(PrefUtils.shouldShowBadge("com.whatsapp"));
    }

    @Test
    public void lockQuestionShortcutAndCleanSettingsRoundTrip() {
        assertFalse(PrefUtils.isPinEnabled());
        PrefUtils.setAppLockPassword("1234");
        assertTrue(PrefUtils.isPinEnabled());

        assertFalse(PrefUtils.isSafeQuestionSet());
        PrefUtils.setSafeQuestion("First pet?", "");
        assertFalse(PrefUtils.isSafeQuestionSet());
        PrefUtils.setSafeQuestion("First pet?", "Rex");
        assertTrue(PrefUtils.isSafeQuestionSet());

        // the app-lock switch also locks the private tab
        PrefUtils.setAppLockEnabled(false);
        assertFalse(PrefUtils.isPrivateLockEnabled());

        assertFalse(PrefUtils.isShortcutPrompted());
        PrefUtils.setShortcutCreated(true);
        assertTrue(PrefUtils.isShortcutPrompted());

        long before = System.currentTimeMillis();
        PrefUtils.setCleanPending(false);
        assertTrue(PrefUtils.getLastCleanTime() >= before);
    }

    @Test
    public void killDelayOptionMapsToDelay() {
        assertEquals(-1, PrefUtils.getKillDelayOption());
        PrefUtils.setKillDelayOption(2);
        assertEquals(5 * 60 * 1000L, AppUtils.getKillDelay(PrefUtils.getKillDelayOption()));
        // an option the list does not know waits longest
        assertEquals(30 * 60 * 1000L, AppUtils.getKillDelay(9));
    }

    @Test
    public void recordedAccountsGiveNamesLettersAndAvatars() throws Exception {
        ServiceMonitor monitor = new ServiceMonitor();
        monitor.start();
        sendAccount("com.facebook.katana", "john.doe@gmail.com", "100200300", 1, null);
        // the sandbox reports anna with her avatar's address, served here on this machine
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/anna.png", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        sendAccount("com.facebook.katana", "anna", "77", 2,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/anna.png");
        shadowOf(Looper.getMainLooper()).idle();
        monitor.stop();

        assertEquals(2, AccountUtils.getAccountCount("com.facebook.katana"));
        assertEquals(Arrays.asList("john.doe@gmail.com", "anna"),
                AccountUtils.getAccountNames("com.facebook.katana"));
        assertEquals(Arrays.asList("100200300", "77"), AccountUtils.getUserList("com.facebook.katana"));
        // callers may change the list they get without touching the record
        AccountUtils.getAccounts("com.facebook.katana").clear();
        assertEquals(2, AccountUtils.getAccountCount("com.facebook.katana"));

        assertEquals("john.doe", AccountUtils.getDisplayName("john.doe@gmail.com"));
        assertEquals("", AccountUtils.getDisplayName(null));
        assertEquals("john.doe", PrefUtils.getNickname("com.facebook.katana", "100200300"));
        assertEquals("", PrefUtils.getNickname("com.facebook.katana", "unknown"));
        assertEquals("Account 0300", AccountUtils.getDefaultNickname("100200300"));
        assertEquals("Account 77", AccountUtils.getDefaultNickname("77"));
        assertEquals("J", AccountUtils.getNameLetter("john.doe@gmail.com"));
        assertEquals("", AccountUtils.getNameLetter(""));

        // the home screen downloads the avatars of a config app with avatarState 2; found through the id
        Robolectric.buildActivity(HomeActivity.class).setup();
        for (int i = 0; i < 250 && PrefUtils.getAvatarPath("com.facebook.katana", "77").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        assertEquals(3, new File(Uri.parse(PrefUtils.getAvatarPath("com.facebook.katana", "77")).getPath()).length());
        assertEquals("", PrefUtils.getAvatarPath("com.facebook.katana", "100200300"));
        assertFalse(PrefUtils.isLoggedIn());
    }

    private void sendAccount(String pkg, String name, String id, int type, String iconUrl) {
        Intent intent = new Intent(ServiceMonitor.ACTION_ACCOUNT_CHANGED, Uri.parse("package://" + pkg));
        intent.putExtra(ServiceMonitor.EXTRA_ICON_URL, iconUrl);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_NAME, name);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_ID, id);
        intent.putExtra(ServiceMonitor.EXTRA_ACCOUNT_TYPE, type);
        app.sendBroadcast(intent);
    }

    @Test
    public void unknownPackageFallsBackToNameAndDefaultIcon() {
        assertEquals("com.not.installed", AppUtils.getAppLabel("com.not.installed"));
        assertNull(AppUtils.getIcon("com.not.installed"));
        assertNotNull(IconUtils.getAppIcon("com.not.installed", 48));
        assertEquals(48, IconUtils.getAppIcon("com.not.installed", 48).getWidth());
        assertEquals(-1L, IconUtils.getVersionCode("com.not.installed"));
    }
}
