package com.selsaria.viewerplus.core.data.advertising.callback;

/**
 * Told how an advertising fetch went.
 */
public interface AdvertisingFetchCallback {

    /**
     * Called on the fetch's background thread once the descriptor is read and the banner sets are
     * ready, before the banner images download.
     *
     * @param success whether a new descriptor was downloaded
     */
    void onPrefetchComplete(boolean success);

    /**
     * Called on the main thread once every banner image has been fetched.
     *
     * @param success whether a descriptor (new or kept) could be read
     */
    void onFetchComplete(boolean success);
}
