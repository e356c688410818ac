/*
 * Saves and restores the user's Wi-Fi on/off choice and connected network id through
 * CommonPreferencesManager. Each public method starts a new thread that locks on the singleton, so
 * saves and restores run one at a time, in the order their threads obtain the lock rather than the
 * order of the calls. asynSaveWifiState records the current state and is called from KWifiReceiver
 * when Wi-Fi changes outside the main process. asyncRestoreWifiState reapplies the stored on/off
 * flag and network. asyncRestoreWifiConnection turns Wi-Fi on whatever the stored flag says, then
 * reconnects. The title argument only labels log lines.
 */
package com.bellevo.spacemultiaccounts.upgrade.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bellevo.spacemultiaccounts.upgrade.pref.CommonPreferencesManager;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

public class WifiStateManager {
    private static final String TAG = "WifiStateManager";
    private static WifiStateManager sInstance = null;
    
    private Context mContext = null;
    private WifiManager mWifiManager = null;
    
    public static synchronized WifiStateManager getInstance() {
        if (sInstance == null) {
            sInstance = new WifiStateManager();
        }
        return sInstance;
    }
    
    private WifiStateManager() {
        mContext = AppUtils.getContext();
        // Requires AppUtils.getContext() to be non-null. The WifiManager is fetched once and
        // reused by every thread.
        mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
    }
    
    public void asynSaveWifiState(final String title) {
        new Thread() {
            public void run() {
                // Locking on the instance serialises this thread with the two restore threads.
                synchronized (WifiStateManager.this) {
                    int wifiState = NetWorkConnectUtil
                            .getCurWifiState(mContext);
                    // Only WIFI_STATE_ENABLED counts as on. Enabling, disabling and unknown states
                    // are stored as off, and the stored network id is left as it was.
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            LogUtils.LOGD(
                                    TAG,
                                    "(" + title
                                            + ")[asynSaveWifiState.WIFI_STATE_ENABLED] enter");
                            CommonPreferencesManager.getInstance()
                                    .setUserWifiState(true);
                            // With no WifiManager, the on flag is saved but the network id keeps
                            // whatever an earlier save stored.
                            if (mWifiManager != null) {
                                WifiInfo info = null;
                                try {
                                    info = mWifiManager.getConnectionInfo();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // -1 is stored when there is no connection info or when the SSID,
                                // after NetWorkConnectUtil.trimQuotes, starts with
                                // Constants.KC_AP_PREFIX.
                                int networkId = -1;
                                if (info != null) {
                                    String ssid = info.getSSID();
                                    boolean isClone = ssid != null
                                            && NetWorkConnectUtil.trimQuotes(
                                                    ssid).startsWith(
                                                            Constants.KC_AP_PREFIX);
                                    if (!isClone) {
                                        networkId = info.getNetworkId();
                                    }
                                    LogUtils.LOGD(
                                            TAG,
                                            "("
                                                    + title
                                                    + ")[asynSaveWifiState.WIFI_STATE_ENABLED] 1 curNetworkId="
                                                    + networkId);
                                }
                                LogUtils.LOGD(
                                        TAG,
                                        "("
                                                + title
                                                + ")[asynSaveWifiState.WIFI_STATE_ENABLED] 2 curNetworkId="
                                                + networkId);
                                // A stored -1 later makes the restore methods call disconnect
                                // instead of enableNetwork.
                                CommonPreferencesManager.getInstance()
                                        .setUserWifiNetworkId(networkId);
                            }
                            break;
                        default:
                            LogUtils.LOGD(
                                    TAG,
                                    "(" + title
                                            + ")[asynSaveWifiState] wifiState="
                                            + wifiState + " enter");
                            CommonPreferencesManager.getInstance()
                                    .setUserWifiState(false);
                            break;
                    }
                }
            }
        }.start();
    }
    
    public void asyncRestoreWifiState(final String title) {
        new Thread() {
            public void run() {
                synchronized (WifiStateManager.this) {
                    // A stored true turns Wi-Fi on and reconnects to the saved network. A stored
                    // false turns Wi-Fi off and leaves the network untouched.
                    if (CommonPreferencesManager.getInstance()
                            .getUserWifiState()) {
                        LogUtils.LOGD(TAG, "(" + title
                                + ")[asyncRestoreWifiState] setWifiEnabled=true");
                        if (!NetWorkConnectUtil.isWifiEnabled(mContext)) {
                            NetWorkConnectUtil.setWifiEnabled(true);
                        }
                        int networkId = CommonPreferencesManager.getInstance()
                                .getUserWifiNetWorkId();
                        LogUtils.LOGD(TAG, "(" + title
                                + ")[asyncRestoreWifiState] networkId="
                                + networkId);
                        // enableNetwork is called right after the enable request, without waiting
                        // for the radio to report that it is enabled.
                        if (networkId >= 0) {
                            // The second argument, true, asks WifiManager to disable all other
                            // configured networks so that this one is chosen.
                            mWifiManager.enableNetwork(networkId, true);
                        } else {
                            // A negative stored id drops whatever connection is current instead of
                            // choosing a network.
                            mWifiManager.disconnect();
                        }
                    } else {
                        LogUtils.LOGD(TAG, "(" + title
                                + ")[asyncRestoreWifiState] setWifiEnabled=false");
                        NetWorkConnectUtil.setWifiEnabled(false);
                    }
                }
            }
        }.start();
    }
    
    public void asyncRestoreWifiConnection(final String title) {
        new Thread() {
            public void run() {
                synchronized (WifiStateManager.this) {
                    // Unlike asyncRestoreWifiState, this ignores the stored on/off flag and always
                    // ensures Wi-Fi is on before reconnecting.
                    if (!NetWorkConnectUtil.isWifiEnabled(mContext)) {
                        NetWorkConnectUtil.setWifiEnabled(true);
                    }
                    int networkId = CommonPreferencesManager.getInstance()
                            .getUserWifiNetWorkId();
                    LogUtils.LOGD(TAG, "(" + title
                            + ")[asyncRestoreWifiConnection] networkId="
                            + networkId);
                    if (networkId >= 0) {
                        mWifiManager.enableNetwork(networkId, true);
                    } else {
                        mWifiManager.disconnect();
                    }
                }
            }
        }.start();
    }
}
