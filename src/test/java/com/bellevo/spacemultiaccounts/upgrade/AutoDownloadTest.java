package com.bellevo.spacemultiaccounts.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudUpgradeSettingTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullUpgradePopupSettingTask;
import com.bellevo.spacemultiaccounts.upgrade.common.Constants;
import com.bellevo.spacemultiaccounts.upgrade.download.UpgradeDownloader;
import com.bellevo.spacemultiaccounts.upgrade.download.UpgradeService;
import com.bellevo.spacemultiaccounts.upgrade.pref.UpgradePreference;
import com.bellevo.spacemultiaccounts.upgrade.ui.InstallActivity;
import com.bellevo.spacemultiaccounts.upgrade.ui.NotificationManagerWrapper;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** UpgradeService's automatic download on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {
    private static final byte[] APK = "PK\u0003\u0004 version 5 of the app".getBytes();
    private static final String APK_NAME = "CloneApp-5.apk";

    private UpgradeTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new UpgradeTestEnv();
        ReflectionHelpers.setStaticField(AppUtils.class, "sChannel", "default");
        env.serve(APK_NAME, APK);
    }

    @After
    public void tearDown() {
        env.close();
    }

    /** Pulls an upgrade setting for version 5 (the app is 1) and a popup setting with its MD5. */
    private void pullSettings(String apkMd5) {
        env.serveSetting("appclone_cloud_setting_version.json", "cloud_upgrade_setting", "u1",
                "appclone_cloud_upgrade_setting_ml.json", "{\"verCode\":5,\"apkUrl\":\"" + env.url(APK_NAME) + "\"}");
        env.serveSetting("appclone_cloud_popup_setting_version.json", "cloud_upgrade_popup_setting", "p1",
                "appclone_cloud_popup_upgrade_setting.json", "{\"versionCode\":5,\"apkMD5\":\"" + apkMd5 + "\"}");
        new PullCloudUpgradeSettingTask(env.app).pull();
        new PullUpgradePopupSettingTask(env.app).pull();
    }

    private void wifiConnects() {
        Robolectric.buildService(UpgradeService.class).create().startCommand(0, 1);
        WifiManager wifi = (WifiManager) env.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) env.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(network);
        env.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification awaitNotification() throws InterruptedException {
        NotificationManager nm = (NotificationManager) env.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200; i++) {
            Notification n = shadowOf(nm).getNotification(NotificationManagerWrapper.NOTIFICATION_UPGRADE);
            if (n != null || logged("AutoDownloadTask", "failed")) {
                return n;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wifiDownloadsNewerApkAndNotificationOpensInstaller() throws Exception {
        pullSettings(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(APK))));
        wifiConnects();
        Notification notification = awaitNotification();
        assertNotNull(notification);
        assertTrue(UpgradePreference.getInstance().getLastStartUpgradeTime() > 0);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Constants.ACTION_NOTIFICATION_SHOWA_IMPL, tap.getAction());
        File apk = new File(tap.getStringExtra("filepath"));
        // saved in the app's private files, where no other app can replace it
        assertTrue(apk.getPath(), apk.getPath().startsWith(env.app.getFilesDir().getPath() + "/"));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        Activity install = Robolectric.buildActivity(InstallActivity.class, tap).setup().get();
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // the installer reads it through the app's FileProvider
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = env.app.getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(APK.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertTrue(install.isFinishing());
    }

    @Test
    public void md5MismatchDeletesApkAndReportsStorageError() throws Exception {
        pullSettings("0123456789abcdef0123456789abcdef");
        wifiConnects();
        assertNull(awaitNotification());
        assertTrue(logged("UpgradeDownloader", "checkMD5 failed!"));
        assertTrue(logged("AutoDownloadTask", "storage error"));
        assertEquals(1, env.hits(APK_NAME));
        assertFalse(new File(UpgradeDownloader.getInstance(env.app).getSavePath()).exists());
    }

    @Test
    public void lastTryWithin24HoursDownloadsNothing() {
        pullSettings("");
        UpgradePreference.getInstance().setLastStartUpgradeTime(System.currentTimeMillis() - 3600_000L);
        wifiConnects();
        assertTrue(logged(UpgradeService.TAG, "time interval is short"));
        assertEquals(0, env.hits(APK_NAME));
    }
}
