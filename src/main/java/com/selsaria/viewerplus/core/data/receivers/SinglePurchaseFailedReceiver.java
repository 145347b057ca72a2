package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * The purchase of a single item failed.
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class SinglePurchaseFailedReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.SINGLE_PURCHASE_FAILED";
    private static final String EXTRA_SKU = "sku";


    /**
     * Sent through the application context.
     */
    public static void sendBroadcast(String sku) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_SKU, sku);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(intent);
    }

    public void registerReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onSinglePurchaseFailed(intent.getStringExtra(EXTRA_SKU));
    }

    public abstract void onSinglePurchaseFailed(String sku);
}
