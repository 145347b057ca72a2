// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls.
package com.amazon.inapp.purchasing;

/**
 * Proof of one purchase.
 */
public class Receipt {

    private final String mSku;
    private final Item.ItemType mItemType;
    private final String mPurchaseToken;
    private final SubscriptionPeriod mSubscriptionPeriod;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
        this.mSku = sku;
        this.mItemType = itemType;
        this.mPurchaseToken = purchaseToken;
        this.mSubscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * Null unless the item is a SUBSCRIPTION.
     */
    public SubscriptionPeriod getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }
}
