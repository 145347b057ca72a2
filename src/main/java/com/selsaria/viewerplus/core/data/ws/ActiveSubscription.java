/*
 * Jackson bean for one active subscription from the purchases server; unknown JSON properties are
 * skipped, the setters fill the three fields, and toString prints them in sku, store, endDate
 * order for logs.
 */
package com.selsaria.viewerplus.core.data.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the getActiveSubscriptions answer: [{"sku":..,"store":..,"endDate":..}].
 * endDate is epoch milliseconds, 0 for a subscription with no end.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveSubscription {

    private String sku;
    private String store;
    /**
     * A primitive long, so an answer without endDate reads as 0, the same value as a subscription
     * with no end.
     */
    private long endDate;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return "ActiveSubscription(" + sku + "," + store + "," + endDate + ")";
    }
}
