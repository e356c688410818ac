package com.bellevo.spacemultiaccounts.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bellevo.spacemultiaccounts.utils.AppUtils;

/**
 * Network and Wi-Fi state helpers of the upgrade module.
 */
public class NetWorkConnectUtil {
    private static final String TAG = "NetWorkConnectUtil";

    /**
     * True when an active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active, connected network is Wi-Fi.
     */
    public static boolean isWiFiActive(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True when the Wi-Fi radio is on, connected or not.
     */
    public static boolean isWifiEnabled(Context context) {
        return getCurWifiState(context) == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * One of WifiManager's WIFI_STATE_* values; WIFI_STATE_UNKNOWN without a Wi-Fi service.
     */
    public static int getCurWifiState(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return WifiManager.WIFI_STATE_UNKNOWN;
        }
        return wifiManager.getWifiState();
    }

    /**
     * Turns the Wi-Fi radio on or off; false when the system refuses.
     */
    public static boolean setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = getWifiManager(AppUtils.getContext());
        if (wifiManager == null) {
            return false;
        }
        try {
            return wifiManager.setWifiEnabled(enabled);
        } catch (SecurityException e) {
            LogUtils.LOGE(TAG, "setWifiEnabled(" + enabled + ") refused: " + e.getMessage());
            return false;
        }
    }

    /**
     * Strips one pair of surrounding double quotes, as WifiInfo reports SSIDs.
     */
    public static String trimQuotes(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static WifiManager getWifiManager(Context context) {
        if (context == null) {
            return null;
        }
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
