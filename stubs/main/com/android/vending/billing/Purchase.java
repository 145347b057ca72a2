// Stand-in for Google Play in-app billing, which is not served. It offers just what
// PlaystorePurchaseManager uses. Billing stand-in: it lists prices but answers "unpaid, nothing owned";
// only the static setter setTestPurchasesAllowed, called by a test itself, makes it sell.
package com.android.vending.billing;

/**
 * An owned product: the store's signed purchase data.
 */
public class Purchase {

    private final String mItemType;
    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String sku, String originalJson, String signature) {
        this.mItemType = itemType;
        this.mSku = sku;
        this.mOriginalJson = originalJson;
        this.mSignature = signature;
    }

    /**
     * {@link PlayBillingClient#ITEM_TYPE_INAPP} or {@link PlayBillingClient#ITEM_TYPE_SUBS}.
     */
    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
