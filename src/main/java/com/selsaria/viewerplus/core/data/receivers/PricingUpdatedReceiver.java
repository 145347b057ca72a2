package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Store prices have been refreshed.
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class PricingUpdatedReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.PRICING_UPDATED";


    /**
     * Sent through the application context.
     */
    public static void sendBroadcast() {
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(new Intent(ACTION));
    }

    public void registerReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onPricingUpdated();
    }

    public abstract void onPricingUpdated();
}
