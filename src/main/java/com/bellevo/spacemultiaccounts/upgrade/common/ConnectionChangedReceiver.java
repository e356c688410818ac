package com.bellevo.spacemultiaccounts.upgrade.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives connectivity broadcasts and turns the active network into a NETWORK_TYPE_* code.
 * Listeners are told when that code changes. All state is static, so every instance shares it.
 */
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

    public static int buffer_size = 1024;
    private static ArrayList<NetworkListener> networkListeners = new ArrayList<>();

    /**
     * Starts as NONE. initNetType overwrites it without notifying anyone, so later broadcasts
     * notify only on a real change.
     */
    public static int APP_NETTYPE = NETWORK_TYPE_NONE;
    private static int SERVICE_NETTYPE = NETWORK_TYPE_NONE;
    private int registType = 0;

    public ConnectionChangedReceiver() {
        registType = REGIST_TYPE_APP;
    }

    public ConnectionChangedReceiver(int type) {
        // Any other value leaves registType at its default 0, which equals REGIST_TYPE_APP.
        if (type == REGIST_TYPE_APP || REGIST_TYPE_PC_CONN == type) {
            registType = type;
        }
    }

    public static void registerNetworkListener(NetworkListener l) {
        // Duplicate registrations are ignored, so each listener hears each change once.
        if (!networkListeners.contains(l)) {
            networkListeners.add(l);
        }
    }

    public static void unregisterNetworkListener(NetworkListener l) {
        if (networkListeners.contains(l)) {
            networkListeners.remove(l);
        }
    }

    /**
     * Sets the baseline silently and calls no listeners.
     */
    public static void initNetType(Context context) {
        int nettype = getNetworkState(context);
        if (nettype != APP_NETTYPE) {
            APP_NETTYPE = nettype;
        }
    }

    /**
     * 2G, 3G and Wi-Fi set the shared buffer to 5120, 30720 and 102400 bytes. UNKNOWN and NONE
     * keep the previous size. APP_NETTYPE is updated before listeners run.
     */
    private static void notifyNetWrokChange(int state) {
        switch (state) {
            case 1: {
                buffer_size = 5120;
                break;
            }
            case 2: {
                buffer_size = 30720;
                break;
            }
            case 3: {
                buffer_size = 102400;
                break;
            }
        }

        if (state != APP_NETTYPE) {
            APP_NETTYPE = state;
            for (NetworkListener l : networkListeners) {
                l.NetworkChangeNotify(state);
            }
        }
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        // Exceptions from the lookup or from any listener are swallowed and never leave onReceive.
        try {
            String action = paramIntent.getAction();
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                int state = getNetworkState(paramContext);
                notifyNetWrokChange(state);

            }
        } catch (Exception localException) {
        }
    }

    /**
     * Subtypes 1, 2, 4, 7 and 11 (GPRS, EDGE, CDMA, 1xRTT, iDEN) count as 2G. Every other subtype,
     * including 0, counts as faster.
     */
    public static boolean isMobile2G(int paramInt) {
        boolean is2G = false;
        if ((paramInt == 1) || (paramInt == 2) || (paramInt == 4)
                || (paramInt == 7) || (paramInt == 11)) {
            is2G = true;
        }
        return is2G;
    }

    private static boolean isAirplaneModeOn(Context paramContext) {
        int j = Settings.System.getInt(paramContext.getContentResolver(),
                "airplane_mode_on", 0);
        if (j != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static JSONObject getJsonResult(int paramInt) {
        JSONObject json0 = null;
        try {
            JSONObject json1 = new JSONObject();
            json1.put("network_type", paramInt);
            json0 = new JSONObject();
            json0.put("network_type_state", json1);
            LogUtils.LOGD(TAG,"getJsonResult result: "+ json0.toString());
        } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
        }
        return json0;
    }

    /**
     * Sizes are 102400 on Wi-Fi, 5120 on a 2G subtype and 30720 otherwise. With no active network
     * the current buffer_size is kept. The result always overwrites the shared buffer_size.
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
     * Uses smaller sizes (30720, 2048, 5120) than getDownloadBufferSize. Both write buffer_size,
     * so each one changes the other's fallback.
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
     * UNKNOWN for a null context or a thrown lookup. NONE when nothing is connected, or when Wi-Fi
     * is reported but isWiFiActive is false. Otherwise WIFI, 2G or 3G.
     */
    public static int getNetworkState(Context paramContext) {
        int state = NETWORK_TYPE_UNKNOWN;
        try {
            if (paramContext != null) {
                NetworkInfo info = ((ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (NetWorkConnectUtil.isWiFiActive(paramContext)) {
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
