package com.selsaria.viewerplus.core.purchase;

/**
 * Kind of a purchasable item. Subscriptions are bought with their own store sku; issues may go
 * through the store aliases of the catalog.
 */
public enum PurchasableItemType {
    ISSUE,
    SUBSCRIPTION
}
