package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

/**
 * A store product sold for a content sku (a sku alias): the store sells getProductSku() and the
 * catalog knows the content by getContentSku().
 */
public interface IPurchaseableProduct {

    String getProductSku();

    String getContentSku();

    /**
     * @return the store string, e.g. "amazon", "samsung"
     */
    String getStore();

    /**
     * @return "issue" or "subscription"
     */
    String getType();
}
