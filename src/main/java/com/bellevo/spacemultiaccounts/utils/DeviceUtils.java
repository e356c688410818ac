package com.bellevo.spacemultiaccounts.utils;

import android.os.Build;

import com.bellevo.spacemultiaccounts.upgrade.cloud.FeatureConfigBean;
import com.bellevo.spacemultiaccounts.upgrade.cloud.FeatureConfigJsonParser;

/**
 * Facts about the device and the pulled feature config that change how the app runs.
 */
public class DeviceUtils {
    /** Makers whose systems block toast windows and restrict reading the app list (MIUI). */
    private static final String[] SPECIAL_MANUFACTURERS = {"Xiaomi"};

    /** The pulled feature config asks to keep the service in the foreground. */
    public static boolean isKeepAliveEnabled() {
        FeatureConfigBean config = FeatureConfigJsonParser.getInstance().getFeatureConfig();
        return config != null && config.getRunServiceInForeground() == 1;
    }

    public static boolean isSpecialDevice() {
        for (String maker : SPECIAL_MANUFACTURERS) {
            if (maker.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }
}
