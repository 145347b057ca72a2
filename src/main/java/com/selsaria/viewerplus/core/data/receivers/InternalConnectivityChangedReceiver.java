package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Listens to the system connectivity broadcast and reports whether a connection is available.
 * Registered on the given context (not in-app); registering twice or unregistering when not
 * registered does nothing.
 */
public abstract class InternalConnectivityChangedReceiver extends BroadcastReceiver {

    private boolean mRegistered = false;

    @SuppressWarnings("deprecation")
    public synchronized void registerReceiver(Context context) {
        if (!mRegistered) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
    }

    public synchronized void unregisterReceiver(Context context) {
        if (mRegistered) {
            context.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        onConnectionStatusChanged(activeNetwork != null && activeNetwork.isConnected());
    }

    public abstract void onConnectionStatusChanged(boolean isConnected);
}
