package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

/**
 * A subscription sold in a store ("play", "amazon", "samsung", "kobo" or "all").
 */
public interface ISubscription extends IPurchasableItem {

    String getName();

    String getStore();

    boolean isActive();

    /**
     * @return the name of the magazine the subscription is for
     */
    String getMagazine();

    /**
     * @return the length of the subscription, counted in {@link #getDurationUnit()}
     */
    int getDuration();

    /**
     * @return e.g. "month", "year"
     */
    String getDurationUnit();
}
