/*
 * Watches connectivity changes for the base timing trigger. Starting the listener registers a
 * broadcast receiver for the connectivity action, and stopping it unregisters that receiver. Each
 * matching broadcast passes the trigger name and its task action list to the trigger listener.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetConnectionTimingTrigger extends BaseTimingTrigger {

    private ConnectionChangedReceiver mConnectionChangedReceiver;

    public NetConnectionTimingTrigger(Context context, String name) {
        super(context, name);
    }

    @Override
    protected void startListener() {
        // A fresh receiver is made on each start, so stop must run before a second start or the
        // first receiver stays registered.
        mConnectionChangedReceiver = new ConnectionChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectionChangedReceiver, intentFilter);
    }

    @Override
    protected void stopListener() {
        // The null check lets stop run twice or before start, since unregistering a receiver that
        // is not registered would throw.
        if (mConnectionChangedReceiver != null) {
            mContext.unregisterReceiver(mConnectionChangedReceiver);
            mConnectionChangedReceiver = null;
        }
    }

    @Override
    protected String getSaveMarkPrefix() {
        return "key_need_";
    }

    @Override
    protected String getSaveMarkPostfix() {
        return "_when_net_work";
    }

    private class ConnectionChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // This action is sent when a connection is lost as well as gained, and both kinds are
            // forwarded.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (mOnTimingTriggerListener != null) {
                    mOnTimingTriggerListener.onTrigger(mName, mTaskActionList);
                }
            }
        }
    }
}
