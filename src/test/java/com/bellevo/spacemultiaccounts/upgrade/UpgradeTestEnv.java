package com.bellevo.spacemultiaccounts.upgrade;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.bellevo.spacemultiaccounts.upgrade.cloud.CloudConfigBean;
import com.bellevo.spacemultiaccounts.upgrade.cloud.CloudSettingConfig;
import com.bellevo.spacemultiaccounts.upgrade.cloud.ScheduleTask;
import com.bellevo.spacemultiaccounts.upgrade.util.IoUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test helper: the local cloud server at the bundled config's "test" entry (127.0.0.1), the
 * CloudTest flag that selects that entry, and a reset of the upgrade singletons (and FileProvider's
 * roots) that Robolectric keeps from one test to the next.
 */
final class UpgradeTestEnv {
    private static final AtomicLong sStamp = new AtomicLong(1_600_000_000L);

    private final HttpServer mServer;
    private final String mBase;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, Long> mModified = new ConcurrentHashMap<>();
    private final Map<String, Integer> mStatus = new ConcurrentHashMap<>();
    private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
    final Context app = RuntimeEnvironment.getApplication();

    UpgradeTestEnv() throws IOException {
        resetSingletons();
        File flag = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/CloudTest");
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        // CloudSettingConfig reads the flag once, when its class loads; an earlier test class of
        // this JVM may have loaded it without the flag: read it again as a new process would
        ReflectionHelpers.setStaticField(CloudSettingConfig.class, "IS_CLOUD_TEST", flag.exists());
        String version = testChannelVersionUrl();
        mBase = version.substring(0, version.lastIndexOf('/') + 1);
        URL base = new URL(mBase);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        // only the "test" channel's paths are served: a pull through another channel gets a 404
        mServer.createContext(base.getPath(), exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            mHits.merge(name, 1, Integer::sum);
            byte[] body = mFiles.get(name);
            int code = body == null ? 404 : mStatus.getOrDefault(name, 200);
            if (code != 200) {
                exchange.sendResponseHeaders(code, -1);
            } else {
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        ZonedDateTime.ofInstant(Instant.ofEpochSecond(mModified.get(name)), ZoneOffset.UTC)));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    /** Serves name (the last path segment) with a new Last-Modified stamp. */
    void serve(String name, byte[] body) {
        mFiles.put(name, body);
        mModified.put(name, sStamp.addAndGet(10));
    }

    void serve(String name, String body) {
        serve(name, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The local server's URL of name. */
    String url(String name) {
        return mBase + name;
    }

    /** The version file URL of the bundled config's "test" entry, read from the asset itself. */
    private String testChannelVersionUrl() throws IOException {
        try (InputStream in = app.getAssets().open("local_cloud_setting_config.json")) {
            for (CloudConfigBean bean : JsonUtil.parseObject(IoUtils.readFully(in), CloudSettingConfig.class)
                    .getCloud_config()) {
                if ("test".equals(bean.getChannel())) {
                    return bean.getCloud_setting_version_url();
                }
            }
        }
        throw new IllegalStateException("no test channel in the bundled config");
    }

    void status(String name, int code) {
        mStatus.put(name, code);
    }

    /**
     * From now on name is sent chunked (no length, so -1) with its Last-Modified stamp: whole, or
     * broken off halfway by a dropped connection.
     */
    void chunked(String name, boolean brokenOff) {
        String path = URI.create(url(name)).getPath();
        try {
            mServer.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not sent chunked yet
        }
        mServer.createContext(path, exchange -> {
            mHits.merge(name, 1, Integer::sum);
            byte[] body = mFiles.get(name);
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    ZonedDateTime.ofInstant(Instant.ofEpochSecond(mModified.get(name)), ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, brokenOff ? body.length / 2 : body.length);
            out.flush();
            if (brokenOff) {
                throw new IOException("connection dropped"); // the server closes it unfinished
            }
            exchange.close();
        });
    }

    int hits(String name) {
        return mHits.getOrDefault(name, 0);
    }

    /** Serves the version file of a setting (key as in the version beans) and the setting. */
    void serveSetting(String versionFile, String key, String md5, String settingFile, String setting) {
        serve(versionFile, "{\"" + key + "\":{\"MD5\":\"" + md5 + "\"}}");
        serve(settingFile, setting);
    }

    File filesFile(String name) {
        return new File(app.getFilesDir(), name);
    }

    String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    void close() {
        mServer.stop(0);
        resetSingletons();
        ReflectionHelpers.setStaticField(CloudSettingConfig.class, "IS_CLOUD_TEST", false);
    }

    private static final String[][] SINGLETONS = {
            {"cloud.ScheduleTask", "sInstance"},
            {"cloud.CloudSettingConfigManager", "mInstance"},
            {"cloud.UpgradePopupJsonParser", "mInstance"},
            {"cloud.PopupVersionJsonParser", "sInstance"},
            {"cloud.VersionJsonParser", "sInstance"},
            {"cloud.AppRecommendationVersionJsonParser", "sInstance"},
            {"cloud.AppRecommendationJsonParser", "mInstance"},
            {"cloud.FeatureConfigJsonParser", "mInstance"},
            {"common.KWifiReceiver", "mInstance"},
            {"download.UpgradeDownloader", "mInstance"},
            {"download.Downloadproxy", "sInstance"},
            {"pref.TriggerTaskPreferenceManager", "sInstance"},
    };

    /** The looper of ScheduleTask's worker thread. */
    static Looper scheduleLooper() {
        Handler handler = ReflectionHelpers.getField(ScheduleTask.getInstance(), "mHandler");
        return handler.getLooper();
    }

    static void resetSingletons() {
        Object schedule = ReflectionHelpers.getStaticField(ScheduleTask.class, "sInstance");
        if (schedule != null && ReflectionHelpers.getField(schedule, "mHandler") != null) {
            scheduleLooper().quitSafely();
        }
        for (String[] s : SINGLETONS) {
            try {
                Class<?> c = Class.forName("com.bellevo.spacemultiaccounts.upgrade." + s[0]);
                ReflectionHelpers.setStaticField(c, s[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ReflectionHelpers.setStaticField(com.bellevo.spacemultiaccounts.utils.AppUtils.class, "sChannel", null);
        // FileProvider keeps the roots of the first test's data directory
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
