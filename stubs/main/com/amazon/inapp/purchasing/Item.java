// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls.
package com.amazon.inapp.purchasing;

/**
 * A product as the store describes it; the price is the store's formatted string.
 */
public class Item {

    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }

    private final String mSku;
    private final ItemType mItemType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public Item(String sku, ItemType itemType, String price, String title, String description) {
        this.mSku = sku;
        this.mItemType = itemType;
        this.mPrice = price;
        this.mTitle = title;
        this.mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
