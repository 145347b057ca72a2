/*
 * Presents a sku alias row as IPurchaseableProduct, linking a store's product sku to the catalog's
 * content sku. Every getter reads its column from the row map when called, and a missing column
 * gives null.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource.TableSkuAliases;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;

import java.util.Map;

/**
 * A sku alias row of the catalog.
 */
public class PurchaseableProductWrapper implements IPurchaseableProduct {

    /**
     * The row is kept by reference, so any later change to this map shows through the getters.
     */
    private final Map<String, Object> map;

    public PurchaseableProductWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public String getProductSku() {
        return (String) map.get(TableSkuAliases.CN_PRODUCT_SKU);
    }

    @Override
    public String getContentSku() {
        return (String) map.get(TableSkuAliases.CN_CONTENT_SKU);
    }

    @Override
    public String getStore() {
        return (String) map.get(TableSkuAliases.CN_STORE);
    }

    @Override
    public String getType() {
        return (String) map.get(TableSkuAliases.CN_TYPE);
    }

    @Override
    public String toString() {
        // The content sku comes first here, although it is the second getter in the class.
        return String.format("Product(%s,%s,%s,%s)", getContentSku(), getProductSku(), getStore(), getType());
    }
}
