package com.selsaria.viewerplus.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;

import java.util.List;
import java.util.Map;

/**
 * Adapter over one store's billing. VPApplication picks the implementation from the configured
 * store. Purchases end up as receipts sent to the purchases server, which answers with the
 * authorizations the catalog keeps.
 */
public interface IPurchaseManager {

    boolean isStartUpComplete();

    /**
     * Connects to the store; the listener is told whether the store can be used.
     */
    void startUp(Context viewOrActivityContext, OnPurchaseManagerStartupFinished startUpListener);

    void purchaseItem(Activity activity, IPurchasableItem item, int requestCode);

    /**
     * Hands on an activity result, for stores that buy through an activity of their own.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Sends the store's past purchases to the purchases server again.
     */
    void restoreTransactions(OnRestoreTransactionComplete callback);

    /**
     * Asks the store for the prices of these items; PricingUpdatedReceiver tells when they come.
     */
    void populatePrices(List<? extends IPurchasableItem> items);

    /**
     * The store's formatted price, or null when it is not known.
     */
    String getPrice(IPurchasableItem item);

    float getPriceFloat(IPurchasableItem item);

    /**
     * Formatted prices by sku.
     */
    Map<String, String> getAllPrices();

    VPConfiguration.Store getStore();

    String getStorePrettyString();

    void onDestroy();
}
