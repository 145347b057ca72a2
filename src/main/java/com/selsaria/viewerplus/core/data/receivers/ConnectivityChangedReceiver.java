package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The network connection went up (true) or down (false), as forwarded by the application
 * while it is in the foreground.
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class ConnectivityChangedReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.CONNECTIVITY_CHANGED";
    private static final String EXTRA_CONNECTED = "connected";


    public static void sendBroadcast(Context context, boolean isConnected) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_CONNECTED, isConnected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void registerReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onConnectivityChanged(intent.getBooleanExtra(EXTRA_CONNECTED, false));
    }

    public abstract void onConnectivityChanged(boolean isConnected);
}
