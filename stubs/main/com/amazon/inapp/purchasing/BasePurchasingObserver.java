// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls. Billing stand-in: it never reports a purchase.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the answers of {@link PurchasingManager}. Every callback does nothing here; the app
 * overrides them and calls super first.
 */
public class BasePurchasingObserver {

    private final Context mContext;

    public BasePurchasingObserver(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
