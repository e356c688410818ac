/*
 * A lazily created, process-wide singleton that registers one BroadcastReceiver for Wi-Fi state,
 * connectivity and Wi-Fi network-state broadcasts. It turns each broadcast into two summaries: a
 * KWIFI_STATE_ code with the connected network id, and the mobile network's NetworkInfo.State. On
 * each broadcast it compares the mobile state first and calls the MobileListeners on a change. It
 * then recomputes the Wi-Fi state from WifiManager and ConnectivityManager and calls the Listeners
 * when either the state or the network id changed. Outside the main process, a Wi-Fi change also
 * starts WifiStateManager.asynSaveWifiState. Each listener list is guarded by locking on the list
 * itself.
 */
package com.bellevo.spacemultiaccounts.upgrade.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.util.ArrayList;

public class KWifiReceiver {
    
    public static final int KWIFI_STATE_DISABLED = 1;
    public static final int KWIFI_STATE_ENABLING = 2;
    public static final int KWIFI_STATE_ENABLED_NOT_CONNECTED = 3;
    public static final int KWIFI_STATE_CONNECTED = 4;
    public static final int KWIFI_STATE_CONNECTING = 5;
    
    /**
     * Created on the first getInstance. Its constructor registers the receiver on
     * AppUtils.getContext(), and this class never unregisters it.
     */
    private static KWifiReceiver mInstance = null;
    
    private Context mContext = null;
    /**
     * Stays KWIFI_STATE_DISABLED, with network id -1, until the first broadcast. getCurrentState
     * called before then reports disabled whatever the radio is doing.
     */
    private int mCurrentState = KWIFI_STATE_DISABLED;
    private State mCureentMobileState = State.UNKNOWN;
    private ArrayList<Listener> mListenerList = null;
    private int mCurrentNetworkId = -1;
    private ConnectivityManager mNetworkMgr;
    private WifiManager mWifiManager;
    private ArrayList<MobileListener> mMobileListenerList = null;
    /**
     * 获取KWifiReceiver单例对象
     * 
     * @return KWifiReceiver单例对象
     */
    public static synchronized KWifiReceiver getInstance() {
        if (mInstance == null) {
            mInstance = new KWifiReceiver();
        }
        return mInstance;
    }
    
    private KWifiReceiver() {
        mContext = AppUtils.getContext();
        // The system managers are looked up only when a context is available.
        if (null != mContext) {
            mWifiManager = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);
            mNetworkMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        mListenerList = new ArrayList<Listener>();
        mMobileListenerList = new ArrayList<MobileListener>();
        // The lists are created before registering because the receiver's callbacks iterate them.
        initReceiver();
    }
    
    /**
     * 注册一个Mobile的状态的监听器
     * 
     * @param listener 监听器
     */
    public void registerMobileListener(MobileListener listener) {
        if (null == listener) {
            return;
        }
        synchronized (mMobileListenerList) {
            // There is no duplicate check: registering twice gives two callbacks per change, and
            // each remove call removes one occurrence.
            mMobileListenerList.add(listener);
        }
    }
    
    public void unRegisterMobileListener(MobileListener listener) {
        if (null == listener) {
            return;
        }
        synchronized (mMobileListenerList) {
            mMobileListenerList.remove(listener);
        }
    }
    
    /**
     * 注册一个Wi-Fi的状态的监听器，注册时会立即通过回调返回当前的Wi-Fi状态。
     * 
     * @param listener 监听器
     */
    public void registerListener(Listener listener) {
        if (null == listener) {
            return;
        }
        // The listener receives the current state immediately. This call runs before the listener
        // is added and outside the lock.
        listener.onStateChange(mCurrentState);
        synchronized (mListenerList) {
            mListenerList.add(listener);
        }
    }
    
    /**
     * 反注册一个Wi-Fi状态的监听器。
     * 
     * @param listener 监听器
     */
    public void unRegisterListener(Listener listener) {
        if (null == listener) {
            return;
        }
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }
    
    /**
     * 获取当前Wi-Fi状态。
     * 
     * @return 当前Wi-Fi状态
     */
    public int getCurrentState() {
        return mCurrentState;
    }
    
    private void onStateChange(int state) {
        synchronized (mListenerList) {
            // Callbacks run while the list lock is held. A listener that registers or unregisters
            // from inside its callback modifies the list during iteration, which ArrayList's
            // iterator rejects with ConcurrentModificationException.
            for (Listener listener : mListenerList) {
                listener.onStateChange(state);
            }
        }
    }
    
    private void onMobileStateChange(State state) {
        synchronized (mMobileListenerList) {
            for (MobileListener listener : mMobileListenerList) {
                listener.onMobileStateChange(state);
            }
        }
    }
    
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter);
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Which of the three actions arrived does not matter: both summaries are re-read from
            // the managers each time.
            if (!TextUtils.isEmpty(intent.getAction())) {
                broadMobileInfo();
                broadWifiInfo(context);
            }
        }
        
        private void broadWifiInfo(Context context) {
            // The previous values are saved, then reset to disabled and -1. Any branch that sets
            // nothing else, such as disabling or an unknown radio state, therefore ends as
            // disabled with no network.
            int lastState = mCurrentState;
            int lastNetworkId = mCurrentNetworkId;
            mCurrentState = KWIFI_STATE_DISABLED;
            mCurrentNetworkId = -1;
            WifiInfo curInfo;
            int wifiState = mWifiManager.getWifiState();
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                    mCurrentState = KWIFI_STATE_DISABLED;
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    mCurrentState = KWIFI_STATE_DISABLED;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    mCurrentState = KWIFI_STATE_ENABLING;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    // An enabled radio defaults to not connected. It becomes KWIFI_STATE_CONNECTED
                    // only when the Wi-Fi NetworkInfo is CONNECTED and the network id is valid. It
                    // becomes KWIFI_STATE_CONNECTING when the supplicant state maps to
                    // authenticating, obtaining an IP address, or connecting.
                    mCurrentState = KWIFI_STATE_ENABLED_NOT_CONNECTED;
                    curInfo = null;
                    try {
                        curInfo = mWifiManager.getConnectionInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    NetworkInfo currentNetworkInfo = mNetworkMgr
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // A negative id means the device is not associated with a configured network,
                    // so the state stays KWIFI_STATE_ENABLED_NOT_CONNECTED.
                    if (curInfo != null && curInfo.getNetworkId() >= 0) {
                        NetworkInfo.DetailedState detailedState = currentNetworkInfo
                                .getDetailedState();
                        if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                            mCurrentNetworkId = curInfo.getNetworkId();
                            mCurrentState = KWIFI_STATE_CONNECTED;
                        } else {
                            DetailedState curSupState = WifiInfo
                                    .getDetailedStateOf(curInfo
                                            .getSupplicantState());
                            if ((curSupState == DetailedState.AUTHENTICATING)
                                    || (curSupState == DetailedState.OBTAINING_IPADDR)
                                    || (curSupState == DetailedState.CONNECTING)
                                    ) {
                                mCurrentState = KWIFI_STATE_CONNECTING;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            
            // Moving from network 3 to network 5 keeps the state KWIFI_STATE_CONNECTED, but the id
            // change still notifies the listeners.
            if (lastState != mCurrentState || lastNetworkId != mCurrentNetworkId) {
                onStateChange(mCurrentState);
                // 仅在非主进程中保存Wi-Fi状态
                String processName = AppUtils.getCurProcessName();
                // The main process is the one named exactly after the package. A null process name
                // skips the save.
                if (processName != null
                        && !processName.equals(mContext.getPackageName())) {
                    WifiStateManager.getInstance().asynSaveWifiState(
                            "KWifiReceiver.broadWifiInfo");
                }
            }
        }
        
        private void broadMobileInfo() {
            if (mNetworkMgr == null) {
                return;
            }
            NetworkInfo info = null;
            try {
                info = mNetworkMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
            if (null != info) {
                State state = info.getState();
                // The state starts as UNKNOWN, so the first broadcast with mobile info reports any
                // other state. A null NetworkInfo keeps the old state and notifies nobody.
                if (state != mCureentMobileState) {
                    mCureentMobileState = state;
                    onMobileStateChange(state);
                }
            }
        }
    };
    
    public static interface Listener {
        public void onStateChange(int state);
    }
    
    public static interface MobileListener {
        public void onMobileStateChange(State state);
    }
    
}
