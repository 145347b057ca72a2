package com.selsaria.viewerplus.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/**
 * Image cache on top of the Universal Image Loader set up by VPApplication: originals live in the
 * loader's memory and disk caches (shared with the views that display covers), blurred copies in
 * a small memory cache of their own.
 */
public class ImageCache implements IImageCache {

    private static final Logger log = LoggerFactory.getLogger(ImageCache.class);

    /**
     * Width and height bound of the image a blurred copy is made from; the blur hides the detail.
     */
    private static final int BLUR_SOURCE_SIZE = 200;
    private static final int BLUR_RADIUS = 8;
    private static final int BLUR_PASSES = 3;
    private static final int BLUR_CACHE_ENTRIES = 8;

    private final DisplayImageOptions mOptions;
    private final LruCache<String, Bitmap> mBlurCache = new LruCache<String, Bitmap>(BLUR_CACHE_ENTRIES);

    /**
     * The context is not needed: the loader was initialised with the application context.
     */
    public ImageCache(Context context) {
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public Bitmap getImage(String url) {
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url, mOptions);
        if (bitmap == null) {
            log.warn("getImage: cannot load " + url);
        }
        return bitmap;
    }

    @Override
    public Bitmap getBlurImage(String url) {
        Bitmap blurred = mBlurCache.get(url);
        if (blurred != null) {
            return blurred;
        }
        Bitmap source = ImageLoader.getInstance().loadImageSync(url,
                new ImageSize(BLUR_SOURCE_SIZE, BLUR_SOURCE_SIZE), mOptions);
        if (source == null) {
            log.warn("getBlurImage: cannot load " + url);
            return null;
        }
        blurred = blur(source);
        mBlurCache.put(url, blurred);
        return blurred;
    }

    @Override
    public void invalidateImageCached(String url) {
        ImageLoader loader = ImageLoader.getInstance();
        MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
        mBlurCache.remove(url);
    }

    /**
     * Repeated box blur (close to a gaussian) of a scaled-down copy of the source.
     */
    private static Bitmap blur(Bitmap source) {
        float scale = Math.min(1f, (float) BLUR_SOURCE_SIZE / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, buffer, width, height, true);
            boxBlur(buffer, pixels, width, height, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from in to out, with edge pixels
     * repeated beyond the border.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = BLUR_RADIUS * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                int p = in[index(line, clamp(i, length), width, horizontal)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = in[index(line, clamp(i - BLUR_RADIUS, length), width, horizontal)];
                int pIn = in[index(line, clamp(i + BLUR_RADIUS + 1, length), width, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int index(int line, int position, int width, boolean horizontal) {
        return horizontal ? line * width + position : position * width + line;
    }

    private static int clamp(int position, int length) {
        return position < 0 ? 0 : (position >= length ? length - 1 : position);
    }
}
