// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Answer to {@link PurchasingManager#initiateItemDataRequest(Set)}.
 */
public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
        FAILED
    }

    private final ItemDataRequestStatus mStatus;
    private final Set<String> mUnavailableSkus;
    private final Map<String, Item> mItemData;

    public ItemDataResponse(ItemDataRequestStatus status, Set<String> unavailableSkus, Map<String, Item> itemData) {
        this.mStatus = status;
        this.mUnavailableSkus = unavailableSkus != null ? unavailableSkus : Collections.<String>emptySet();
        this.mItemData = itemData != null ? itemData : Collections.<String, Item>emptyMap();
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
