package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A page link of an extra has been followed.
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class ExtraPageLinkReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.EXTRA_PAGE_LINK";


    public static void sendBroadcast(Context context) {
        Intent intent = new Intent(ACTION);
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
        onReceive();
    }

    public abstract void onReceive();
}
