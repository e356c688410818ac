/*
 * Classifies the active connection into one of the NETWORK_TYPE_ codes and keeps that result, plus
 * a download buffer size, in static state that every instance shares. On a connectivity-change
 * broadcast, onReceive computes the type with getNetworkState, and notifyNetWrokChange updates
 * buffer_size and APP_NETTYPE, then calls the registered NetworkListeners only when the type
 * differs from the stored one. initNetType seeds APP_NETTYPE without notifying anyone, so calling
 * it before the first broadcast avoids a notification for the network already in use.
 * getDownloadBufferSize and getApkDownloadBufferSize query the connection directly and also
 * overwrite buffer_size, so the shared value reflects whichever of these paths ran last.
 */
package com.bellevo.spacemultiaccounts.upgrade.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionChangedReceiver";

    public static interface NetworkListener {
        public void NetworkChangeNotify(int network_type);
    }

    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_2G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_WIFI = 3;
    public static final int NETWORK_TYPE_NONE = 4;

    public static final int REGIST_TYPE_APP = 0;
    public static final int REGIST_TYPE_PC_CONN = 1;

    /**
     * Shared, mutable size returned by both size getters when there is no active network. It is
     * written by notifyNetWrokChange and by both getters.
     */
    public static int buffer_size = 1024;
    /**
     * A plain list with no locking. Listeners are called in the order they were registered.
     */
    private static ArrayList<NetworkListener> networkListeners = new ArrayList<>();

    /**
     * Last known type. It starts as NETWORK_TYPE_NONE, so the first broadcast that finds a
     * connected network notifies the listeners.
     */
    public static int APP_NETTYPE = NETWORK_TYPE_NONE;
    private static int SERVICE_NETTYPE = NETWORK_TYPE_NONE;
    private int registType = 0;

    public ConnectionChangedReceiver() {
        registType = REGIST_TYPE_APP;
    }

    public ConnectionChangedReceiver(int type) {
        // Any other value leaves registType at its initializer 0, which equals REGIST_TYPE_APP.
        if (type == REGIST_TYPE_APP || REGIST_TYPE_PC_CONN == type) {
            registType = type;
        }
    }

    public static void registerNetworkListener(NetworkListener l) {
        // The contains check, which uses equals, makes a repeated registration of the same
        // listener a no-op.
        if (!networkListeners.contains(l)) {
            networkListeners.add(l);
        }
    }

    public static void unregisterNetworkListener(NetworkListener l) {
        if (networkListeners.contains(l)) {
            networkListeners.remove(l);
        }
    }

    public static void initNetType(Context context) {
        int nettype = getNetworkState(context);
        if (nettype != APP_NETTYPE) {
            APP_NETTYPE = nettype;
        }
    }

    private static void notifyNetWrokChange(int state) {
        // NETWORK_TYPE_UNKNOWN and NETWORK_TYPE_NONE match no case and leave buffer_size
        // unchanged, so going offline keeps the last size, for example 30720 after 3G.
        switch (state) {
            case NETWORK_TYPE_2G: {
                buffer_size = 5120;
                break;
            }
            case NETWORK_TYPE_3G: {
                buffer_size = 30720;
                break;
            }
            case NETWORK_TYPE_WIFI: {
                buffer_size = 102400;
                break;
            }
        }

        // Listeners run only on a change. A 3G-to-3G broadcast calls nobody, though the switch
        // above has still rewritten buffer_size.
        if (state != APP_NETTYPE) {
            APP_NETTYPE = state;
            for (NetworkListener l : networkListeners) {
                l.NetworkChangeNotify(state);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception here, including one thrown by a listener, is swallowed. Because
        // APP_NETTYPE is set before the loop, listeners after a throwing one miss that change and
        // are not called again for it.
        try {
            String action = intent.getAction();
            // This literal equals ConnectivityManager.CONNECTIVITY_ACTION. Every other action is
            // ignored.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                int state = getNetworkState(context);
                notifyNetWrokChange(state);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Subtypes 1, 2, 4, 7 and 11 (GPRS, EDGE, CDMA, 1xRTT, iDEN) count as 2G. Every other subtype,
     * including 0, counts as faster.
     */
    public static boolean isMobile2G(int subtype) {
        boolean is2G = false;
        if ((subtype == TelephonyManager.NETWORK_TYPE_GPRS)
                || (subtype == TelephonyManager.NETWORK_TYPE_EDGE)
                || (subtype == TelephonyManager.NETWORK_TYPE_CDMA)
                || (subtype == TelephonyManager.NETWORK_TYPE_1xRTT)
                || (subtype == TelephonyManager.NETWORK_TYPE_IDEN)) {
            is2G = true;
        }
        return is2G;
    }

    private static boolean isAirplaneModeOn(Context context) {
        int airplaneMode = Settings.System.getInt(context.getContentResolver(),
                "airplane_mode_on", 0);
        if (airplaneMode != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static JSONObject getJsonResult(int networkType) {
        JSONObject result = null;
        try {
            JSONObject networkTypeState = new JSONObject();
            networkTypeState.put("network_type", networkType);
            result = new JSONObject();
            result.put("network_type_state", networkTypeState);
            LogUtils.LOGD(TAG,"getJsonResult result: "+ result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wi-Fi maps to 102400, a 2G mobile subtype to 5120, and anything else to 30720. Unlike
     * getNetworkState, this does not check isConnected, and a missing active network returns the
     * current buffer_size.
     */
    public static int getDownloadBufferSize(Context context) {
        int size = buffer_size;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() ==  ConnectivityManager.TYPE_WIFI) {
                size = 102400;
            } else {
                if (isMobile2G(info.getSubtype())) {
                    size = 5120;
                } else {
                    size = 30720;
                }
            }
        }
        buffer_size = size;
        return size;
    }

    /**
     * Uses smaller sizes than getDownloadBufferSize: Wi-Fi 30720, 2G 2048, other 5120. It also
     * overwrites buffer_size, so on Wi-Fi the shared value becomes 30720 until the next update.
     */
    public static int getApkDownloadBufferSize(Context context) {
        int size = buffer_size;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() ==  ConnectivityManager.TYPE_WIFI) {
                size = 30720;
            } else if (isMobile2G(info.getSubtype())) {
                size = 2048;
            } else {
                size = 5120;
            }
        }
        buffer_size = size;
        return size;
    }

    /**
     * Returns NETWORK_TYPE_UNKNOWN for a null context or when a system call throws. Returns
     * NETWORK_TYPE_NONE when no connected network exists.
     */
    public static int getNetworkState(Context context) {
        int state = NETWORK_TYPE_UNKNOWN;
        try {
            if (context != null) {
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        // A Wi-Fi network that NetWorkConnectUtil.isWiFiActive rejects is reported
                        // as NETWORK_TYPE_NONE rather than Wi-Fi.
                        if (NetWorkConnectUtil.isWiFiActive(context)) {
                            state = NETWORK_TYPE_WIFI;
                        } else {
                            state = NETWORK_TYPE_NONE;
                        }
                    } else {
                        // 非Wi-Fi连接均按移动网络处理
                        if (isMobile2G(info.getSubtype())) {
                            state = NETWORK_TYPE_2G;
                        } else {
                            state = NETWORK_TYPE_3G;
                        }
                    }
                } else{
                    state = NETWORK_TYPE_NONE;
                }
            }
        } catch (Exception e) {
        }
        return state;
    }

}
