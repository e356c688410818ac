/*
 * Opens the app the way a home screen would, with Robolectric hosting it and drawing natively. It
 * first puts up to four device apps named in the app's config list onto the emulated device. It
 * then resolves the app's launch intent, builds and sets up that activity, and drains the main
 * looper. Next it starts every service the app asked for, idling after each one. Finally it prints
 * the texts visible in the window and writes a screenshot of it.
 */
package com.bellevo.spacemultiaccounts.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bellevo.spacemultiaccounts.DeviceApps;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** Not a test: started by Launcher to open the app as a launcher would and show its home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHome {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("APPLICATION " + context.getClass().getName());
        // a few device apps that the bundled config names, so the grid has something to clone
        List<AppConfigInfo> configs = AppCloneManager.getInstance().getAppConfigList();
        // Stops after four entries or at the end of the list, whichever comes first. An empty
        // config list installs nothing.
        for (int i = 0; i < configs.size() && i < 4; i++) {
            String pkg = configs.get(i).pkgName;
            // The label is the last dotted segment of the package, e.g. "com.whatsapp" gives
            // "whatsapp". A name without a dot keeps the whole name, since lastIndexOf returns -1
            // and substring then starts at 0.
            DeviceApps.install(context, pkg, pkg.substring(pkg.lastIndexOf('.') + 1));
            System.out.println("DEVICE APP " + pkg);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by name, so whichever activity the manifest marks as the launcher
        // entry is the one built.
        String cls = launch.getComponent().getClassName();
        System.out.println("LAUNCHING " + cls);
        Activity home = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls), launch)
                .setup().get();
        // Runs work posted during setup, so services requested by the activity are recorded before
        // the loop below reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // the host starts each service that the app asked for, as Android would
        Intent service;
        // getNextStartedService takes recorded starts one at a time. Starts requested by a service
        // created here are recorded too, so the loop runs until none are left.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            System.out.println("STARTING SERVICE " + name);
            // Created and given one start command, with flags 0 and start id 1.
            Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create()
                    .startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The decor view is the root of the whole window, so the texts and the screenshot cover
        // everything shown.
        View decor = home.getWindow().getDecorView();
        for (String text : DeviceApps.visibleTexts(decor)) {
            System.out.println("ON SCREEN: " + text);
        }
        File png = DeviceApps.writePng(decor, "home-screen.png");
        System.out.println("SCREENSHOT " + png.getAbsolutePath());
    }
}
