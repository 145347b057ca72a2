/*
 * Presents subscription rows of the catalog as ISubscription. The static wrap turns query rows
 * into wrappers, and most getters read their column from the row map on each call. The purchasable
 * item type and the receipt type are fixed constants and are never read from the row. The active
 * flag and the duration go through CatalogItemWrapper's bool and number helpers.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource.TableSubscriptions;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A subscription row of the catalog, with the name of its magazine.
 */
public class SubscriptionWrapper implements ISubscription {

    private final Map<String, Object> map;

    /**
     * Gives one wrapper per row, in row order. It does no filtering, so inactive subscriptions are
     * included as well.
     */
    public static List<ISubscription> wrap(List<Map<String, Object>> rows) {
        List<ISubscription> items = new ArrayList<ISubscription>();
        for (Map<String, Object> row : rows) {
            items.add(new SubscriptionWrapper(row));
        }
        return items;
    }

    public SubscriptionWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public String getSku() {
        return (String) map.get(TableSubscriptions.CN_SKU);
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        // Every subscription row reports the same type, whatever its columns hold.
        return PurchasableItemType.SUBSCRIPTION;
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        // Like the item type above, this is fixed and does not depend on the row.
        return Values.ReceiptType.SUBSCRIPTION;
    }

    @Override
    public String getName() {
        return (String) map.get(TableSubscriptions.CN_NAME);
    }

    @Override
    public String getStore() {
        return (String) map.get(TableSubscriptions.CN_STORE);
    }

    @Override
    public boolean isActive() {
        return CatalogItemWrapper.bool(map.get(TableSubscriptions.CN_ACTIVE));
    }

    @Override
    public String getMagazine() {
        // Reads the magazine-name column, so the result is a display name and not a magazine id.
        return (String) map.get(TableSubscriptions.CN_MAGAZINE_NAME);
    }

    @Override
    public int getDuration() {
        // The (int) cast turns the helper's result into the int count that is measured in
        // getDurationUnit().
        return (int) CatalogItemWrapper.number(map.get(TableSubscriptions.CN_DURATION));
    }

    @Override
    public String getDurationUnit() {
        return (String) map.get(TableSubscriptions.CN_DURATION_UNIT);
    }

    @Override
    public String toString() {
        return String.format("Subscription(%s,%s,%s)", getSku(), getStore(), getName());
    }
}
