/*
 * Command-line entry that runs LaunchHome through JUnitCore, prints each failure's header and
 * trace, and exits with status 0 on success or 1 otherwise.
 */
package com.bellevo.spacemultiaccounts.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start: runs LaunchHome (the app hosted by Robolectric) outside the test run. */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        // A value the caller already set is kept; only an unset property becomes "false".
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = JUnitCore.runClasses(LaunchHome.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTestHeader());
            System.out.println(f.getTrace());
        }
        System.out.println(r.wasSuccessful() ? "APP RUN OK" : "APP RUN FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
