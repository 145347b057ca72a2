/*
 * Runs a batch of named downloads on fixed thread pools in two phases and combines their byte
 * counts into one overall percentage. Callers register each runnable with putDownloadRunnable,
 * which wraps its callback so that byte counts feed shared counters. Next, head() sums the file
 * sizes into totalLength on its own pool, and run() executes the downloads and blocks until all of
 * them end. Each of the two methods shuts its pool down after one pass, so clear() has to rebuild
 * both pools before another batch is run. Listeners hear of a rising total percentage, of failed
 * required downloads and of each finished download.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadRunnableExecutor {

    private static final Logger log = LoggerFactory.getLogger(DownloadRunnableExecutor.class);

    /**
     * Pool for the download phase; run() shuts it down, so clear() replaces it.
     */
    private ExecutorService mThreadPoolExecutor;
    /**
     * Separate pool used only by head(), which also shuts it down after its single pass.
     */
    private ExecutorService mHeadThreadPoolExecutor;
    /**
     * Keyed by runnable name in insertion order, so head(), run() and the logs visit runnables in
     * the order they were put; a second runnable with the same name replaces the first.
     */
    private Map<String, DownloadRunnable> mDownloadRunnables;
    /**
     * Required flag per runnable name, read by head(), isRequired and the result logs.
     */
    private Map<String, Boolean> mRequired;

    private OnTotalProgressChangedListener onProgressChanged;
    private OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener;
    private OnDownloadFinishListener onDownloadFinishListener;

    /**
     * Sum of getFileSize() over all runnables, filled in by head(); it is the denominator of the
     * overall percentage.
     */
    AtomicLong totalLength = new AtomicLong(0);
    /**
     * Bytes received by downloads still in progress; a successful finish moves that file's size
     * from here into downloadedBytes.
     */
    AtomicLong commonProgressSize = new AtomicLong(0);
    /**
     * Bytes of downloads that finished successfully; it is increased under the executor's lock.
     */
    long downloadedBytes = 0;

    /**
     * When true, run() starts no download at all.
     */
    boolean mRequiredDownloadFail;

    int mThreadPoolSize = 0;

    /**
     * Highest percentage reported so far; the listener fires only when the computed value exceeds
     * it, so reports never go down.
     */
    int currentPercentage = 0;

    public DownloadRunnableExecutor(int threadPoolSize) {
        mThreadPoolSize = threadPoolSize;
        mThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mDownloadRunnables = new LinkedHashMap<>();
        mRequired = new HashMap<>();
        mRequiredDownloadFail = false;
    }

    /**
     * shutdownNow interrupts any running tasks on both pools; fresh pools of the same size, empty
     * registrations and zeroed counters then let the executor take a new batch.
     */
    public void clear() {
        mThreadPoolExecutor.shutdownNow();
        mThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mHeadThreadPoolExecutor.shutdownNow();
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mDownloadRunnables.clear();
        mRequired.clear();

        downloadedBytes = 0;
        totalLength.set(0);
        commonProgressSize.set(0);
        currentPercentage = 0;

        mRequiredDownloadFail = false;
    }

    public void setOnRequiredDownloadWasFailListener(OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener) {
        this.onRequiredDownloadWasFailListener = onRequiredDownloadWasFailListener;
    }

    public OnRequiredDownloadWasFailListener getOnRequiredDownloadWasFailListener() {
        return onRequiredDownloadWasFailListener;
    }

    public void setOnProgressUpdate(OnTotalProgressChangedListener onProgressUpdate) {
        onProgressChanged = onProgressUpdate;
    }

    public OnTotalProgressChangedListener getOnProgressUpdate() {
        return onProgressChanged;
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener l) {
        onDownloadFinishListener = l;
    }

    public OnDownloadFinishListener getOnDownloadFinishListener() {
        return onDownloadFinishListener;
    }

    /**
     * The runnable's existing callback is captured before it is replaced, so the wrapper can
     * update the shared counters first and then forward each event to it.
     */
    public void putDownloadRunnable(final DownloadRunnable runnable, final boolean required) {
        log.debug("putDownloadRunnable: " + runnable.getName() + " - required:" + required);
        mRequired.put(runnable.getName(), required);
        final OnProgressUpdateCallback runnableCallback = runnable.getCallback();
        runnable.setCallback(new OnProgressUpdateCallback() {
            // Last size seen from this runnable, so that only the increase is added to the shared
            // counter.
            long prevProgressSize = 0;
            long fileSize;

            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                // Only growth is added. A smaller value is not subtracted, but prevProgressSize
                // still follows it, so later growth is measured from the new value.
                if (progressSize > prevProgressSize) {
                    commonProgressSize.addAndGet(progressSize - prevProgressSize);
                }
                prevProgressSize = progressSize;

                int percentage = 0;
                if (totalLength.get() > 0) {
                    // Multiplying before dividing keeps integer precision; e.g. 300 bytes in
                    // progress plus 200 finished over totalLength 1000 gives (300+200)*100/1000 =
                    // 50. While totalLength is 0, for example before head(), the percentage stays
                    // 0.
                    percentage = (int) ((commonProgressSize.get() + downloadedBytes) * 100 / totalLength.get());
                }

                if (runnableCallback != null) {
                    runnableCallback.onProgressUpdate(progressPercentage, progressSize);
                }

                if (onProgressChanged != null && percentage > currentPercentage) {
                    currentPercentage = percentage;
                    onProgressChanged.onProgressChanged(percentage);
                }
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                // fileSize comes from onBeforeDownloadStart and stays 0 if that event never
                // arrived. Adding it to downloadedBytes and subtracting it from commonProgressSize
                // keeps their sum unchanged once progress has reached fileSize.
                if (DownloadResult.SUCCESS == result) {
                    synchronized (DownloadRunnableExecutor.this) {
                        downloadedBytes += fileSize;
                    }
                    commonProgressSize.getAndAdd(-fileSize);
                }
                log.info("onDownloadFinish %s - downloadedFile: %s - Result: %s", runnable.getName(), out, result);
                // On failure any partial output file is deleted; the required-failure listener
                // fires only when the runnable's response code was not a success code.
                if (result.equals(DownloadResult.FAILED)) {
                    if (required && onRequiredDownloadWasFailListener != null && !runnable.isSuccessResultCode()) {
                        onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(runnable);
                    }
                    if (out != null && out.exists()) {
                        out.delete();
                    }
                }

                // The original callback runs after the counters are updated and before the
                // executor-level finish listener.
                if (runnableCallback != null) {
                    runnableCallback.onDownloadFinish(result, isSuccessResultCode, out);
                }

                if (onDownloadFinishListener != null) {
                    onDownloadFinishListener.onDownloadFinish(runnable);
                }
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                this.fileSize = fileSize;
                if (runnableCallback != null) {
                    runnableCallback.onBeforeDownloadStart(fileSize, responseCode, headers);
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return runnableCallback != null ? runnableCallback.isCancelledCallback() : false;
            }
        });
        mDownloadRunnables.put(runnable.getName(), runnable);
    }

    /**
     * Each task adds one runnable's getFileSize() to totalLength and reports required runnables
     * whose result code is not a success code. The method then shuts the head pool down and blocks
     * until all tasks are done, so it can run only once per clear().
     */
    public void head() {
        for (final DownloadRunnable runnable : mDownloadRunnables.values()) {
            mHeadThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    totalLength.addAndGet(runnable.getFileSize());
                    // Every name in mDownloadRunnables was given a flag by putDownloadRunnable, so
                    // the unboxed lookup finds a value.
                    if (!runnable.isSuccessResultCode() && mRequired.get(runnable.getName())) {
                        onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(runnable);
                    }
                }
            });
        }
        mHeadThreadPoolExecutor.shutdown();
        try {
            log.debug("Thread pool (head) - waiting download tasks");
            // Waits without a practical limit; an interrupt ends the wait early with only a
            // warning, and the results are logged anyway.
            mHeadThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            log.debug("Thread pool (head) - download of all task completed");
        } catch (InterruptedException e) {
            log.warn("Thread pool (head) - interrupted exception");
        }
        for (DownloadRunnable r : mDownloadRunnables.values()) {
            log.info("(HEAD) %s - resultCode: %d - isSuccess: %s - required: %s", r.getName(), r.getResponseCode(), r.isSuccessResultCode(),
                    mRequired.get(r.getName()));
        }
    }

    /**
     * Call after head(), so that totalLength is known when progress events arrive. The main pool
     * is shut down here, which means a second call without clear() cannot submit tasks.
     */
    public void run() {
        if (!mRequiredDownloadFail) {
            for (DownloadRunnable runnable : mDownloadRunnables.values()) {
                mThreadPoolExecutor.execute(runnable);
            }
            mThreadPoolExecutor.shutdown();
            try {
                log.debug("Thread pool - waiting download tasks");
                mThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                log.debug("Thread pool - download of all task completed");
            } catch (InterruptedException e) {
                log.warn("Thread pool - interrupted exception");
            }
            for (DownloadRunnable r : mDownloadRunnables.values()) {
                log.info("%s - resultCode: %d - isSuccess: %s - required: %s", r.getName(), r.getResponseCode(), r.isSuccessResultCode(),
                        mRequired.get(r.getName()));
            }
        }
    }

    DownloadRunnable getDownloadRunnable(String run) {
        return mDownloadRunnables.get(run);
    }

    public List<DownloadRunnable> getDownloadRunnables() {
        // Returns a copy, so iterating it is unaffected by later put or clear calls.
        return new ArrayList<>(mDownloadRunnables.values());
    }

    public boolean isRequired(DownloadRunnable runnable) {
        // Names that were never registered count as not required.
        return mRequired.get(runnable.getName()) != null ? mRequired.get(runnable.getName()) : false;
    }

    /**
     * True only when exactly one registered runnable reports not terminated; zero or several give
     * false.
     */
    public boolean checkIfOnlyOneTaskIsRunning() {
        int running = 0;
        for (DownloadRunnable runnable : getDownloadRunnables()) {
            if (!runnable.isTerminated()) {
                ++running;
            }
        }
        return running == 1;
    }

     public AtomicLong getCommonProgressSize() {
     return commonProgressSize;
     }

     public AtomicLong getTotalLength() {
     return totalLength;
     }

     public long getDownloadedBytes() {
     return downloadedBytes;
     }

     public void setCommonProgressSize(long commonProgressSize) {
     this.commonProgressSize.set(commonProgressSize);
     }

     public void setTotalLength(long totalLength) {
     this.totalLength.set(totalLength);
     }

     public void setDownloadedBytes(long downloadedBytes) {
     this.downloadedBytes = downloadedBytes;
     }

    public boolean isRequiredDownloadFail() {
        return mRequiredDownloadFail;
    }

    public int getCurrentProgressPercentage() {
        return currentPercentage;
    }

    public interface OnRequiredDownloadWasFailListener {
        void onRequiredDownloadWasFail(DownloadRunnable runnable);
    }

    public interface OnTotalProgressChangedListener {
        void onProgressChanged(int percentage);
    }

    public interface OnDownloadFinishListener {
        void onDownloadFinish(DownloadRunnable runnable);
    }

}
