package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import java.util.List;

/**
 * Holds the catalog of the current app and refreshes it from the server.
 */
public interface ICatalogManager {

    /**
     * @return the current catalog, built from the local catalog file when none was fetched yet
     */
    ICatalog getCatalog();

    /**
     * Downloads the catalog and builds a new one off the main thread; the listener is called on
     * the main thread.
     */
    void fetchCatalog(CatalogFetchCompleteListener listener);

    /**
     * @return true once a fetch has ended
     */
    boolean isCatalogFetched();

    String getCurrentAppId();

    /**
     * @return true when the catalog holds a purchase authorization for the sku
     */
    boolean isPurchased(String sku);

    /**
     * Downloads the issue descriptor when it is missing, then sends
     * IssueDescriptorDownloadedReceiver.
     */
    void requestDescriptor(ICatalogItem item);

    /**
     * @return the active subscriptions read at the last fetch, or null
     */
    List<ActiveSubscription> getActiveSubscriptions();
}
