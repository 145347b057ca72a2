package com.selsaria.viewerplus.core.purchase.callback;

/**
 * Told when a restore of past purchases has finished. It may be called on any thread.
 */
public interface OnRestoreTransactionComplete {

    void onRestoreTransactionComplete();
}
