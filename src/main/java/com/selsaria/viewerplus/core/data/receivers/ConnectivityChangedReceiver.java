package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * The network connection went up (true) or down (false), as forwarded by the application
 * while it is in the foreground.
 */
public abstract class ConnectivityChangedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.CONNECTIVITY_CHANGED";
    private static final String EXTRA_CONNECTED = "connected";

    public ConnectivityChangedReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, boolean isConnected) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_CONNECTED, isConnected);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onConnectivityChanged(intent.getBooleanExtra(EXTRA_CONNECTED, false));
    }

    public abstract void onConnectivityChanged(boolean isConnected);
}
