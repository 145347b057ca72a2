/*
 * Carries the "single purchase failed" event inside the app. sendBroadcast puts the SKU into an
 * ACTION intent and sends it through the application context. onReceive passes the SKU to the
 * subclass's onSinglePurchaseFailed.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * The purchase of a single item failed.
 */
public abstract class SinglePurchaseFailedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.SINGLE_PURCHASE_FAILED";
    private static final String EXTRA_SKU = "sku";

    public SinglePurchaseFailedReceiver() {
        super(ACTION);
    }

    /**
     * Sent through the application context.
     */
    public static void sendBroadcast(String sku) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_SKU, sku);
        send(VPApplication.staticContext, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the SKU extra is missing, the handler gets null.
        onSinglePurchaseFailed(intent.getStringExtra(EXTRA_SKU));
    }

    public abstract void onSinglePurchaseFailed(String sku);
}
