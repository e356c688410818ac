package com.bellevo.spacemultiaccounts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.monitor.ServiceMonitor;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Issue 7: the background service's jobs, with the service started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private static final String WHATSAPP = "com.whatsapp";

    private ServiceEnv env;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        env = new ServiceEnv();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private Callable<Boolean> shown(final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return env.window(id) != null;
            }
        };
    }

    /** A clone app with a major and a minor account, the service watching it. */
    private void cloneWithTwoAccounts() throws Exception {
        env.clone(WHATSAPP, "WhatsApp");
        PrefUtils.setAppEnabled(WHATSAPP, true);
        env.start(new Intent(env.app, SecondaryAccountService.class).putExtra("add_app_monitor_target", WHATSAPP));
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, WHATSAPP, "ann@mail.com", "1", 1, 1);
        env.account(ServiceMonitor.ACTION_ACCOUNT_CHANGED, WHATSAPP, "bob@mail.com", "2", 2, 1);
    }

    @Test
    public void openingCloneFromLauncherShowsAccountSelection() throws Exception {
        cloneWithTwoAccounts();
        env.openClone(WHATSAPP);
        android.app.usage.UsageStatsManager usm = (android.app.usage.UsageStatsManager) env.app.getSystemService("usagestats");
        long now = System.currentTimeMillis();
        android.app.usage.UsageEvents ev = usm.queryEvents(0, Long.MAX_VALUE);
        android.app.usage.UsageEvents.Event e = new android.app.usage.UsageEvents.Event();
        while (ev.getNextEvent(e)) System.out.println("DBG event " + e.getPackageName() + " " + e.getClassName() + " " + e.getTimeStamp() + " now " + now);
        System.out.println("DBG top " + com.jack.sandbox.pm.SandboxPackageManager.getInstance().getTopRunningActivityInfo());
        assertTrue(ServiceEnv.waitFor(shown(R.id.major_avatar)));
        View window = env.window(R.id.major_avatar);
        assertNotNull(window.findViewById(R.id.minor_avatar));
    }
}
