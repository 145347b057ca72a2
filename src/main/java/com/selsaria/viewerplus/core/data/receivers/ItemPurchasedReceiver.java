/*
 * Carries the "item purchased and authorized" event inside the app. sendBroadcast puts the SKU
 * into an ACTION intent and sends it through the application context. onReceive passes that SKU to
 * the subclass's onItemPurchased.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * An item has been purchased and authorized.
 */
public abstract class ItemPurchasedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ITEM_PURCHASED";
    private static final String EXTRA_SKU = "sku";

    public ItemPurchasedReceiver() {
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
        onItemPurchased(intent.getStringExtra(EXTRA_SKU));
    }

    public abstract void onItemPurchased(String sku);
}
