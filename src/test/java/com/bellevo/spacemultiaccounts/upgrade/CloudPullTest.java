/*
 * Runs the app's cloud pull tasks against a local server from UpgradeTestEnv, which serves version
 * files and setting files and counts the hits on each file. Each version file carries a stamp per
 * key that points at its setting file, and a pull fetches the setting again only when that stamp
 * changes. ScheduleTask runs the regular tasks on a looper obtained from
 * UpgradeTestEnv.scheduleLooper, and the tests advance it with idleFor, while single pulls are
 * called directly. The tests check the saved files in the files dir, the hit counts, and what the
 * feature config and the recommendation parser produce.
 */
package com.bellevo.spacemultiaccounts.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bellevo.spacemultiaccounts.upgrade.cloud.AppRecommendationBean;
import com.bellevo.spacemultiaccounts.upgrade.cloud.AppRecommendationJsonParser;
import com.bellevo.spacemultiaccounts.upgrade.cloud.IRegularTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudAppRecommendationRegularTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudAppRecommendationTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudFeatureConfigRegularTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudFeatureConfigTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudUpgradePopupWindowRegularTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudUpgradeSettingRegularTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullCloudUpgradeSettingTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PullUpgradePopupSettingTask;
import com.bellevo.spacemultiaccounts.upgrade.cloud.ScheduleTask;
import com.bellevo.spacemultiaccounts.upgrade.pref.TriggerTaskPreferenceManager;
import com.bellevo.spacemultiaccounts.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The scheduled cloud pulls from a local server, and what they feed. */
@RunWith(RobolectricTestRunner.class)
public class CloudPullTest {
    private static final String UPGRADE_VERSION = "appclone_cloud_setting_version.json";
    private static final String UPGRADE = "appclone_cloud_upgrade_setting_ml.json";
    private static final String POPUP_VERSION = "appclone_cloud_popup_setting_version.json";
    private static final String POPUP = "appclone_cloud_popup_upgrade_setting.json";
    private static final String FEATURE = "appclone_cloud_feature_config.json";
    private static final String RECOMMEND_VERSION = "appclone_cloud_app_recommendation_version.json";
    private static final String RECOMMEND = "appclone_cloud_app_recommendation.json";
    /**
     * One recommendation group whose name, mcc and app list are checked after parsing.
     */
    private static final String RECOMMENDATION =
            "{\"app_recommendation\":[{\"name\":\"social\",\"mcc\":460,\"Recommend_apps\":[\"com.whatsapp\"]}]}";

    private UpgradeTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new UpgradeTestEnv();
        // Stamps u1, p1 and r1 are the first versions; serving a new stamp such as u2 makes the
        // next pull fetch that setting again.
        env.serveSetting(UPGRADE_VERSION, "cloud_upgrade_setting", "u1", UPGRADE, "{\"verCode\":5}");
        env.serveSetting(POPUP_VERSION, "cloud_upgrade_popup_setting", "p1", POPUP, "{\"versionCode\":5}");
        env.serveSetting(RECOMMEND_VERSION, "cloud_app_recommendation", "r1", RECOMMEND, RECOMMENDATION);
        // The feature config is served without a version file, so every pull fetches it.
        env.serve(FEATURE, "{\"runServiceInForeground\":1}");
    }

    @After
    public void tearDown() {
        env.close();
    }

    /**
     * Moves only the schedule looper's clock forward, by the given duration.
     */
    private void idleSchedule(Duration duration) {
        shadowOf(UpgradeTestEnv.scheduleLooper()).idleFor(duration);
    }

    /**
     * Lets hours pass: the worker's clock moves on, and the recorded run times (wall clock, which
     * Robolectric does not move) are set back by as much.
     */
    private void pass(long hours) {
        TriggerTaskPreferenceManager prefs = TriggerTaskPreferenceManager.getInstance(env.app);
        for (IRegularTask task : new IRegularTask[]{new PullCloudFeatureConfigRegularTask(env.app),
                new PullCloudAppRecommendationRegularTask(env.app), new PullCloudUpgradeSettingRegularTask(env.app),
                new PullCloudUpgradePopupWindowRegularTask(env.app)}) {
            // A value of 0 means the task has not run yet and is left as is. Otherwise pass(12)
            // moves it back 12 × 3,600,000 = 43,200,000 ms.
            long last = prefs.getLong(task.getLastCheckTimeKey(), 0L);
            if (last > 0) {
                prefs.putLong(task.getLastCheckTimeKey(), last - hours * 3600_000L);
            }
        }
        // Committed before the looper moves, so the tasks read the shifted times when they check
        // their interval.
        prefs.commit();
        idleSchedule(Duration.ofHours(hours));
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) env.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means no connection.
        NetworkInfo info = connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void scheduledPullsSaveFilesAfterFirstDelayThenAtInterval() throws Exception {
        ScheduleTask.getInstance().start();
        // Nothing is fetched within the first 900 ms; one more second later all four files are
        // saved, so the first run falls in between.
        idleSchedule(Duration.ofMillis(900));
        assertEquals(0, env.hits(UPGRADE_VERSION));

        idleSchedule(Duration.ofSeconds(1));
        assertEquals("{\"verCode\":5}", env.read(env.filesFile(UPGRADE)));
        assertEquals("{\"versionCode\":5}", env.read(env.filesFile(POPUP)));
        assertTrue(env.filesFile(RECOMMEND).exists());
        assertTrue(env.filesFile(FEATURE).exists());

        // 12 h later the upgrade version moved and the popup version did not
        env.serveSetting(UPGRADE_VERSION, "cloud_upgrade_setting", "u2", UPGRADE, "{\"verCode\":6}");
        pass(12);
        assertEquals("{\"verCode\":6}", env.read(env.filesFile(UPGRADE)));
        // The popup version file is fetched again, but its setting only once because its stamp
        // stayed p1.
        assertEquals(2, env.hits(POPUP_VERSION));
        assertEquals(1, env.hits(POPUP));
        // the 24 h tasks wait for their own interval
        assertEquals(1, env.hits(FEATURE));
        pass(12);
        // After 24 hours in total, the feature config and the recommendation version are fetched a
        // second time, and the recommendation setting still once.
        assertEquals(2, env.hits(FEATURE));
        assertEquals(2, env.hits(RECOMMEND_VERSION));
        assertEquals(1, env.hits(RECOMMEND));
    }

    @Test
    public void taskDueWithoutNetworkRunsOnNextNetworkChange() {
        setNetwork(false);
        ScheduleTask.getInstance().start();
        // The tasks fall due while offline and fetch nothing.
        idleSchedule(Duration.ofSeconds(2));
        assertEquals(0, env.hits(UPGRADE_VERSION) + env.hits(FEATURE));

        setNetwork(true);
        env.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity broadcast is handled on the main looper first; then one millisecond on
        // the schedule looper runs the waiting tasks once each.
        idleSchedule(Duration.ofMillis(1));
        assertEquals(1, env.hits(UPGRADE_VERSION));
        assertEquals(1, env.hits(POPUP));
        assertEquals(1, env.hits(FEATURE));
        assertEquals(1, env.hits(RECOMMEND));
    }

    @Test
    public void nonOkVersionAnswerPullsNoSetting() {
        // A 500 status on the version file stops the pull before it reaches the setting, and no
        // file is written.
        env.status(UPGRADE_VERSION, 500);
        new PullCloudUpgradeSettingTask(env.app).pull();
        assertEquals(1, env.hits(UPGRADE_VERSION));
        assertEquals(0, env.hits(UPGRADE));
        assertFalse(env.filesFile(UPGRADE).exists());
    }

    /**
     * A download broken off: the version file is fetched again; the setting is fetched on the next
     * version although its stamps did not move.
     */
    private void brokenOffIsFetchedAgain(Runnable pull, String versionFile, String key, String file, String body)
            throws Exception {
        // The version download is broken off first, and the next pull fetches it again. The
        // setting download is then broken off: it is hit once and nothing is saved. The new stamp
        // v2 then leads to a full, saved fetch.
        env.chunked(versionFile, true);
        pull.run();
        env.chunked(versionFile, false);
        env.chunked(file, true);
        pull.run();
        assertEquals(1, env.hits(file));
        assertFalse(env.filesFile(file).exists());
        env.chunked(file, false);
        env.serve(versionFile, "{\"" + key + "\":{\"MD5\":\"v2\"}}");
        pull.run();
        assertEquals(body, env.read(env.filesFile(file)));
    }

    @Test
    public void brokenOffDownloadsKeepTheOldFileAndAreFetchedAgain() throws Exception {
        brokenOffIsFetchedAgain(() -> new PullCloudUpgradeSettingTask(env.app).pull(),
                UPGRADE_VERSION, "cloud_upgrade_setting", UPGRADE, "{\"verCode\":5}");
        brokenOffIsFetchedAgain(() -> new PullCloudAppRecommendationTask(env.app).pull(),
                RECOMMEND_VERSION, "cloud_app_recommendation", RECOMMEND, RECOMMENDATION);
        brokenOffIsFetchedAgain(() -> new PullUpgradePopupSettingTask(env.app).pull(),
                POPUP_VERSION, "cloud_upgrade_popup_setting", POPUP, "{\"versionCode\":5}");

        // The feature config has no version file; a broken-off download of the new body leaves the
        // previously saved value of 1 in place.
        new PullCloudFeatureConfigTask(env.app).pull();
        env.serve(FEATURE, "{\"runServiceInForeground\":0}");
        env.chunked(FEATURE, true);
        new PullCloudFeatureConfigTask(env.app).pull();
        assertEquals("{\"runServiceInForeground\":1}", env.read(env.filesFile(FEATURE)));
    }

    @Test
    public void featureConfigDecidesKeepAliveAndRecommendationParses() {
        new PullCloudFeatureConfigTask(env.app).pull();
        // runServiceInForeground 1 turns keep-alive on, and 0 turns it off on the next pull.
        assertTrue(DeviceUtils.isKeepAliveEnabled());
        env.serve(FEATURE, "{\"runServiceInForeground\":0}");
        new PullCloudFeatureConfigTask(env.app).pull();
        assertFalse(DeviceUtils.isKeepAliveEnabled());

        new PullCloudAppRecommendationTask(env.app).pull();
        // The parser reads the recommendation pulled just before, including the mcc as a number
        // and the app list in order.
        AppRecommendationBean bean = AppRecommendationJsonParser.getInstance().getAppRecommendation()
                .getApp_recommendation().get(0);
        assertEquals("social", bean.getName());
        assertEquals(460, bean.getMcc());
        assertEquals("com.whatsapp", bean.getRecommend_apps().get(0));
    }
}
