package com.selsaria.viewerplus.core.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.selsaria.viewerplus.core.VPApplication;

import java.lang.ref.WeakReference;

/**
 * Holds only the most recently started task, so cancel() reaches that task alone.
 */
public class ImageDownloader {

    BitmapDownloaderTask task;

    public interface BitmapDownloadedCallback {
        public void onBitmapDownloaded(Bitmap bitmap);
    }

    /**
     * Loads the specified image asynchronously and binds it to the
     * provided ImageView. Nothing is bound if no bitmap could be loaded.
     * 
     * @param url
     *            The URL or file path of the image to load.
     * @param imageView
     *            The ImageView to bind the loaded image to.
     */
    public void download(String url, ImageView imageView) {
        // Replacing task leaves an earlier task running, and this object can no longer cancel it.
        task = new BitmapDownloaderTask(imageView);
        task.execute(url);
    }

    public void download(String url, BitmapDownloadedCallback callback) {
        task = new BitmapDownloaderTask(callback);
        task.execute(url);
    }

    public void cancel() {
        if (task != null)
            task.cancel(true);
    }

    /**
     * The actual AsyncTask that will asynchronously load the image.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The weak reference lets the view be collected while the task runs. The callback
         * constructor stores an empty reference.
         */
        private final WeakReference<ImageView> imageViewReference;
        private BitmapDownloadedCallback callback;

        public BitmapDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        public BitmapDownloaderTask(BitmapDownloadedCallback callback) {
            this.callback = callback;
            imageViewReference = new WeakReference<ImageView>(null);
        }

        /**
         * Actual load method.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Only http and https addresses go through the application image cache. Anything else
            // is decoded as a file path.
            if (params[0] != null && (params[0].startsWith("http://") || params[0].startsWith("https://"))) {
                // Get the target image view
                ImageView ad = imageViewReference.get();
                // try to load bitmap from the image cache
                if (ad != null || callback != null) {
                    bitmap = VPApplication.getInstance().getImageCache().getImage(params[0]);
                }
            }
            else { // we have image path -> decode it from file
                // use this sample size, because otherwise images are too big
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                int i = 0;
                // Up to three decodes at sample sizes 1, 2 and 3, stopping at the first bitmap.
                // With a callback set the loop never stops early, so the result is always the
                // sample-size-3 decode.
                while ((bitmap == null || callback != null) && i < 3) {
                    bitmap = BitmapFactory.decodeFile(params[0], opts);
                    opts.inSampleSize++;
                    i++;
                }
            }

            return bitmap;
        }

        /**
         * Once the image is processed, associates it to the imageView.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's bitmap reaches neither the view nor the callback.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference.get() != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null && bitmap != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                imageViewReference.clear();
            }

            if (callback != null) {
                if (bitmap != null) {
                    callback.onBitmapDownloaded(bitmap);
                }
            }
        }

    }

}
