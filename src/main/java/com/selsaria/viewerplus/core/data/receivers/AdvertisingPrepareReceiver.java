package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Time to choose the banner set again (the current one has reached the end of its time slice).
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class AdvertisingPrepareReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ADVERTISING_PREPARE";


    public static void sendBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION));
    }

    public void registerReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onAdvertisingPrepared();
    }

    public abstract void onAdvertisingPrepared();
}
