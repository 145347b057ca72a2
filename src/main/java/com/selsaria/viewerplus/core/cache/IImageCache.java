package com.selsaria.viewerplus.core.cache;

import android.graphics.Bitmap;

/**
 * Remote images by URL, cached. The get methods block while the image is downloaded, so they must
 * be called off the main thread.
 */
public interface IImageCache {

    /**
     * The image at the URL, or null when it cannot be loaded.
     */
    Bitmap getImage(String url);

    /**
     * A small, blurred copy of the image at the URL (for backgrounds), or null when it cannot be
     * loaded.
     */
    Bitmap getBlurImage(String url);

    /**
     * Drops every cached copy of the image, so the next request downloads it again.
     */
    void invalidateImageCached(String url);
}
