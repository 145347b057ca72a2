package com.selsaria.viewerplus.core.purchase;

import com.selsaria.viewerplus.core.data.ws.Values;

/**
 * Anything the stores can sell: an issue or a subscription, known by its catalog sku.
 */
public interface IPurchasableItem {

    String getSku();

    PurchasableItemType getPurchasableItemType();

    /**
     * The receipt type sent with the receipt of this item to the purchases server.
     */
    Values.ReceiptType getReceiptType();
}
