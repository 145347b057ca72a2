/*
 * Signals inside the app that store prices were refreshed. sendBroadcast sends a bare ACTION
 * intent with no extras through the application context. onReceive calls the subclass's
 * onPricingUpdated.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Store prices have been refreshed.
 */
public abstract class PricingUpdatedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.PRICING_UPDATED";

    public PricingUpdatedReceiver() {
        super(ACTION);
    }

    /**
     * Sent through the application context.
     */
    public static void sendBroadcast() {
        send(VPApplication.staticContext, new Intent(ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onPricingUpdated();
    }

    public abstract void onPricingUpdated();
}
