package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

/**
 * Told on the main thread when a catalog fetch ends; catalog is the new catalog (or the previous
 * one when the download failed).
 */
public interface CatalogFetchCompleteListener {

    void onFetchComplete(ICatalog catalog, DownloadResult result);
}
