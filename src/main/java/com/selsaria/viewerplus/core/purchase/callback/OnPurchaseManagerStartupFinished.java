package com.selsaria.viewerplus.core.purchase.callback;

/**
 * Told when a purchase manager has connected to its store, or failed to.
 */
public interface OnPurchaseManagerStartupFinished {

    void onStartupFinished(boolean success);
}
