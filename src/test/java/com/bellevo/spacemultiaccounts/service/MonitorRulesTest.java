/*
 * Checks the timing rules of the background service on the main looper's fake clock, using the
 * ServiceEnv rule for setup and teardown. Tests move apps to the front with usage events and let
 * time pass with rounds, where each round is one monitor poll plus a short real sleep, or with
 * idleFor. They then assert on listener events, the sandbox's top activity, GMS login log lines or
 * shown overlay windows.
 */
package com.bellevo.spacemultiaccounts.service;

import static com.bellevo.spacemultiaccounts.service.ServiceTest.INSTAGRAM;
import static com.bellevo.spacemultiaccounts.service.ServiceTest.WHATSAPP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.monitor.AbstractMonitorListener;
import com.bellevo.spacemultiaccounts.monitor.Monitor;
import com.bellevo.spacemultiaccounts.monitor.MonitorFactory;
import com.bellevo.spacemultiaccounts.monitor.ServiceMonitor;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.jack.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules behind the background service: monitor polls, kill delay, login report, when windows show. */
@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {
    @Rule
    public final ServiceEnv env = new ServiceEnv();

    /** The results of the GMS login reports logged so far. */
    static List<String> loginResults() {
        List<String> results = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatisticsAgent")) {
            // Only status events count. Any such line without "result=1" is recorded as
            // "result=2", and the list keeps log order.
            if (item.msg.contains("multiapplock_gp_login_status")) {
                results.add(item.msg.contains("result=1") ? "result=1" : "result=2");
            }
        }
        return results;
    }

    /**
     * Advances the fake clock and runs whatever falls due within it, so delayed kills and timeouts
     * fire without real waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void appMonitorReportsEnterCurrentAndLeaveOnceLauncherIsSeenTwice() throws Exception {
        env.clone(WHATSAPP, "WhatsApp");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        Monitor monitor = MonitorFactory.getMonitor(Monitor.MODE_PROCESS);
        monitor.addPackage(WHATSAPP);
        AbstractMonitorListener listener = new AbstractMonitorListener() {
            @Override
            public void onAppEntered(String currentPkg, String oldPkg) {
                events.add("enter " + currentPkg + " from " + oldPkg);
            }

            @Override
            public void onAppSwitched(String leavePkg, String currentPkg) {
                events.add("leave " + leavePkg + " to " + currentPkg);
            }

            @Override
            public void onAppStarted(String currentPkg) {
                // Relies on onAppEntered having added an entry first. Repeated polls of the same
                // app collapse into a single "current" entry.
                if (!events.get(events.size() - 1).startsWith("current")) {
                    events.add("current " + currentPkg);
                }
            }
        };
        monitor.addListener(WHATSAPP, listener);
        monitor.start();
        env.openClone(WHATSAPP);
        ServiceEnv.rounds(4);
        // the device app itself in front of the clone counts as entering again
        env.leaveTo(WHATSAPP);
        env.foreground(ServiceEnv.LAUNCHER);
        ServiceEnv.rounds(1);
        // One round after the launcher comes up, the list still holds the same 4 entries (enter,
        // current, enter again, current). The leave only appears in the later rounds.
        int beforeSecondLook = events.size();
        ServiceEnv.rounds(4);
        monitor.stop();
        // restarted with the clone in front: the second poll enters (from ""), later ones stay
        env.openClone(WHATSAPP);
        // The package and listener are registered again before start, in the same order as the
        // first run.
        monitor.addPackage(WHATSAPP);
        monitor.addListener(WHATSAPP, listener);
        monitor.start();
        ServiceEnv.rounds(4);
        monitor.stop();
        String again = "enter " + WHATSAPP + " from " + WHATSAPP;
        assertEquals(Arrays.asList("enter " + WHATSAPP + " from " + ServiceEnv.LAUNCHER,
                "current " + WHATSAPP, again, "current " + WHATSAPP,
                "leave " + WHATSAPP + " to " + ServiceEnv.LAUNCHER, "enter " + WHATSAPP + " from ",
                "current " + WHATSAPP), events);
        assertEquals(4, beforeSecondLook);
    }

    @Test
    public void appMonitorRestartedDuringAPollKeepsOnePollLoop() throws Exception {
        env.clone(WHATSAPP, "WhatsApp");
        final Monitor monitor = MonitorFactory.getMonitor(Monitor.MODE_PROCESS);
        final AtomicInteger stays = new AtomicInteger();
        monitor.addPackage(WHATSAPP);
        monitor.addListener(WHATSAPP, new AbstractMonitorListener() {
            @Override
            public void onAppEntered(String currentPkg, String oldPkg) {
                // stopped and started again while this poll is under way (as on screen off and on)
                monitor.stop();
                monitor.addPackage(WHATSAPP);
                monitor.addListener(WHATSAPP, this);
                monitor.start();
            }

            @Override
            public void onAppSwitched(String leavePkg, String currentPkg) {
            }

            @Override
            public void onAppStarted(String currentPkg) {
                // Counted atomically because the monitor calls back from its own polling thread.
                stays.incrementAndGet();
            }
        });
        env.openClone(WHATSAPP);
        monitor.start();
        // Six polls on a single loop give a handful of onAppStarted calls. The bound of 7 catches
        // a second loop started by the restart inside onAppEntered.
        ServiceEnv.rounds(6);
        monitor.stop();
        // one poll each 150 ms after the entry, not two
        assertTrue(stays.get() + " polls", stays.get() <= 7);
    }

    @Test
    public void autoKillAppIsKilledAfterDelayUnlessUserComesBack() throws Exception {
        ServiceTest.lockedInstagram(env);
        PrefUtils.setAppLockEnabled(false);
        // Kill delay option 1 with app lock off. As asserted below, the clone still runs 59 s
        // after leaving and is gone by 61 s.
        PrefUtils.setKillDelayOption(1);
        SandboxPackageManager sandbox = SandboxPackageManager.getInstance();

        env.openClone(INSTAGRAM);
        ServiceEnv.rounds(3);
        // A short trip to the launcher and back before the delay ends must not kill the clone.
        // After 61 s inside it, it still runs.
        env.leaveTo(ServiceEnv.LAUNCHER);
        env.openClone(INSTAGRAM);
        ServiceEnv.rounds(3);
        idleFor(61000);
        assertNotNull(sandbox.getTopRunningActivityInfo());

        env.leaveTo(ServiceEnv.LAUNCHER);
        idleFor(59000);
        assertNotNull(sandbox.getTopRunningActivityInfo());
        idleFor(2000);
        assertNull(sandbox.getTopRunningActivityInfo());
    }

    @Test
    public void notificationNeedsBothAMajorAndAMinorAccount() throws Exception {
        env.clone(WHATSAPP, "WhatsApp");
        PrefUtils.setAppEnabled(WHATSAPP, true);
        // Started with the monitor target extra, as the app does, so WHATSAPP is watched.
        env.start(new Intent(env.app, SecondaryAccountService.class).putExtra("add_app_monitor_target", WHATSAPP));
        // Both accounts carry the same type value 1, so there is no pair of differing kinds. After
        // six polls no account notification is posted.
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, WHATSAPP, "ann@mail.com", "1", 1, 1);
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, WHATSAPP, "amy@mail.com", "3", 1, 1);
        ServiceEnv.rounds(6);
        assertNull(ServiceTest.accountNotification(env.app));
    }

    @Test
    public void googleLoginRequestWithoutLoginReportsFailureAfterSixtySeconds() throws Exception {
        env.start(new Intent(env.app, SecondaryAccountService.class));
        // Clears the log so that only reports from this test are counted.
        ShadowLog.clear();
        // The data URI with scheme "type" and host "com.google" marks this as a Google account
        // request.
        Intent request = new Intent("com.jack.sandbox.ACTION_ADD_ACCOUNT", Uri.parse("type://com.google"));
        env.app.sendBroadcast(request);
        idleFor(40000);
        // a second request starts the 60 s again
        env.app.sendBroadcast(request);
        // By now 99 s have passed since the first request and none is reported, so the second
        // request restarted the timer.
        idleFor(59000);
        assertTrue(loginResults().isEmpty());
        // At 61 s after the second request exactly one failure ("result=2") has been logged.
        idleFor(2000);
        assertEquals(Collections.singletonList("result=2"), loginResults());
    }

    @Test
    public void selectionWindowNeedsLauncherEntryAndQuickSwitch() throws Exception {
        ServiceTest.cloneWithTwoAccounts(env);
        env.install("com.other.app", "Other");
        // Entering the clone from another app rather than the launcher shows no selection window.
        env.leaveTo("com.other.app");
        env.openClone(WHATSAPP);
        ServiceEnv.rounds(6);
        assertNull(env.window(R.id.major_avatar));

        // With quick switch off, even an entry from the launcher shows no selection window.
        PrefUtils.setQuickSwitchEnabled(false);
        env.leaveTo(ServiceEnv.LAUNCHER);
        env.openClone(WHATSAPP);
        ServiceEnv.rounds(6);
        assertNull(env.window(R.id.major_avatar));
    }
}
