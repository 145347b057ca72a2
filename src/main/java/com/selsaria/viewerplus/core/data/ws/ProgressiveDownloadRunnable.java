/*
 * Downloads an issue's PDF pages one at a time, always taking next the queued page nearest the
 * page the reader last went to. run lists the pages (only preview pages when requested), counts
 * pages already on disk, queues the rest and reports the total size to the callback. It then polls
 * the queue and runs a per-page download synchronously, whose callback updates counters, reports
 * progress and requeues failed pages. A GotoPageReceiver moves the queue's reference position
 * while run is active, and the loop ends when the queue is empty, the callback reports
 * cancellation or failures hit the limit.
 */
package com.selsaria.viewerplus.core.data.ws;

import android.content.Context;
import android.util.SparseArray;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/**
 * Runnable class for progressive download of pdf pages.
 */
public class ProgressiveDownloadRunnable extends DownloadRunnable {

    private static final Logger log = LoggerFactory.getLogger(ProgressiveDownloadRunnable.class);
    /**
     * Counts FAILED page results across all pages together, so ten failures on one page end the
     * whole download just as ten on different pages would.
     */
    private static final int FAIL_COUNT_LIMIT = 10;

    /**
     * Progress is estimated as an equal share of the total size per page, not measured from each
     * page's real bytes.
     */
    long downloadedBytes = 0;
    long fileSize = 0;

    /**
     * Stays FAILED until run reaches its end and sets the final result.
     */
    private DownloadResult mResult = DownloadResult.FAILED;

    protected String mPreviewMagazineId;

    boolean preview = false;

    private OnProgressUpdateCallback callback;
    /**
     * The latest "ticket" header seen in a page response, sent with every later page request.
     */
    String mTicket;

    private Context context;
    private ICatalogItem issue;
    int percentage = 0;
    int downloadedPages = 0;
    int failCount = 0;
    private static VPTrackerInterface2 mVPTracker = VPApplication.getInstance().getVPTracker2();

    ProgressiveDownloadQueue queue;

    public ProgressiveDownloadRunnable(Context context, String appId, ICatalogItem issue, OnProgressUpdateCallback callback, boolean preview) {
        // The parent runnable is built on the URL from downloadIssuePdfsSize, not on a page URL;
        // each page is fetched by its own runnable in run.
        super("PROGRESSIVE_DOWNLOAD_" + issue.getIssueCode(), VPApplication.getInstance().getWebservice().downloadIssuePdfsSize(issue, callback).getUrl(), null, callback, null);
        mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();

        this.context = context;
        this.issue = issue;
        this.callback = callback;
        this.preview = preview;
        queue = new ProgressiveDownloadQueue();
    }

    @Override
    public void run() {
        log.debug("starting progressive download!");
        // Moves the queue's reference position when the reader goes to a page, so the next poll
        // prefers pages near it. The receiver is unregistered at the end of run.
        GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {
            @Override
            public void onGotoPage(String appId, Long issueId, Long pageId,
                                   int pagePosition, boolean selfGenerated) {
                log.info("received onGotoPage, position %d", pagePosition);
                queue.setPosition(pagePosition);
            }
        };
        mGotoPageReceiver.registerReceiver(context);
        IWebService ws = VPApplication.getInstance().getWebservice();
        IFileManager fm = VPApplication.getInstance().getFileManager();
        List<IPage> issuePagesUnfiltered = VPApplication.getInstance().getIssueManager().getIssue().getPages(issue.getId());
        List<IPage> issuePages;
        if (preview) {
            // If a magazine is marked as preview by itself all issues it contains are preview.
            // Otherwise there may be preview and not preview pages within the same issue.
            if (!issue.getMagazineId().equals(mPreviewMagazineId)) {
                issuePages = new ArrayList<>();
                for (IPage p : issuePagesUnfiltered)
                    if (p.isPreview())
                        issuePages.add(p);
            } else {
                issuePages = issuePagesUnfiltered;
            }
        } else {
            issuePages = issuePagesUnfiltered;
        }
        List<IPage> notDownloadedPages = new ArrayList<>();
        VPApplication.getInstance().getVPConfiguration().areCipheredContents();
        // Pages whose file is already on disk count as downloaded and are never queued.
        for (IPage page : issuePages) {
            File file = fm.getIssuePdfPage(issue.getId(), page.getPosition(), false);
            if (!file.exists()) {
                notDownloadedPages.add(page);
            } else {
                ++this.downloadedPages;
            }
        }
        queue.addAll(notDownloadedPages);
        int numPages = issuePages.size();
        // The total size is fetched once per runnable; a later run reuses the stored value.
        if (fileSize == 0) {
            fileSize = getFileSize();
        }
        // Example: a size of 1,000,000 bytes, 10 pages and 3 already present give 100,000 × 3 =
        // 300,000 bytes. The check avoids dividing by zero when the issue has no pages.
        if (numPages > 0) {
            downloadedBytes = (fileSize / numPages) * downloadedPages;
        }
        log.debug("Downlaoded pages: " + downloadedPages + " of " + numPages + " " + downloadedBytes + " bytes of " + fileSize);
        callback.onBeforeDownloadStart(fileSize, getResponseCode(), new HashMap<String, String>());
        // Pages are fetched one after another on this thread; pages requeued by the callback come
        // back in later passes.
        while (!queue.isEmpty() && !callback.isCancelledCallback() && failCount < FAIL_COUNT_LIMIT) {
            final IPage p = queue.poll();
            DownloadRunnable downloadPageRunnable = ws.downloadIssuePagePdf(issue, p, new OnProgressUpdateCallback() {
                @Override
                public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                    log.debug("download of page " + p.getPosition() + " starting...");
                    // A ticket in the response headers replaces the stored one for the requests
                    // that follow.
                    String ticket = headers.get("ticket");
                    if (null != ticket) {
                        mTicket = ticket;
                    }
                    mVPTracker.trackIssuePageDownload(issue, p, null, VPTrackerInterface2.EventState.START);

                }

                @Override
                public void onProgressUpdate(int progressPercentage, long progressSize) {

                }

                @Override
                public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                    VPTrackerEvent2.VPTrackerEventResult trackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;
                    switch (result) {
                        case SUCCESS:
                            log.debug("download of page: " + out + " " + DownloadResult.SUCCESS);
                            ++downloadedPages;
                            // Integer division: 3 of 7 pages gives 300 / 7 = 42 percent.
                            percentage = downloadedPages * 100 / numPages;
                            callback.onProgressUpdate(percentage, (fileSize / numPages) * downloadedPages);
                            downloadedBytes += (fileSize / numPages);
                            IssuePageDownloadedReceiver.sendPageDownloadedNotification(p, downloadedPages, numPages, percentage);
                            trackerResult = VPTrackerEvent2.VPTrackerEventResult.SUCCESS;
                            break;
                        // The partial file is deleted so that the on-disk check does not count the
                        // page as downloaded next time.
                        case FAILED:
                            log.debug("download of page: " + out + " " + DownloadResult.FAILED);
                            failCount++;
                            queue.add(p);
                            if (out.exists()) {
                                out.delete();
                            }
                            trackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;
                            break;
                        // Requeued without adding to failCount, so unless the callback reports
                        // cancellation the loop fetches the page again. The result set here is
                        // replaced when run finishes.
                        case INTERRUPTED:
                            log.debug("download of page: " + out + " " + DownloadResult.INTERRUPTED);
                            queue.add(p);
                            if (out.exists()) {
                                out.delete();
                            }
                            mResult = DownloadResult.INTERRUPTED;
                            trackerResult = VPTrackerEvent2.VPTrackerEventResult.CANCEL;
                            break;
                    }
                    mVPTracker.trackIssuePageDownload(issue, p, trackerResult, VPTrackerInterface2.EventState.END);
                }

                @Override
                public boolean isCancelledCallback() {
                    return callback.isCancelledCallback();
                }
            });
            // A ticket from a page response takes precedence; otherwise, if the parent's headers
            // carry one, all of the parent's headers are passed on.
            String ticket = (String) getHeaderParams().get("ticket");
            if (null != mTicket) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ticket", mTicket);
                downloadPageRunnable.addHeaderParams(map);
            } else if (null != ticket) {
                downloadPageRunnable.addHeaderParams(getHeaderParams());
            }
            // Runs synchronously, so the callback's queue and counter changes are done before the
            // loop checks its conditions again.
            downloadPageRunnable.run();
        }
        // Cancellation is checked first, then the failure limit. A queue emptied after 3 failures
        // ends as SUCCESS, while reaching the limit may leave pages in the queue.
        setTerminated(true);
        if (callback.isCancelledCallback()) {
            setResult(DownloadResult.INTERRUPTED);
            callback.onDownloadFinish(DownloadResult.INTERRUPTED, isSuccessResultCode(), null);
        } else if (failCount >= FAIL_COUNT_LIMIT) {
            setResult(DownloadResult.FAILED);
            callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(), null);
        } else {
            setResult(DownloadResult.SUCCESS);
            callback.onDownloadFinish(DownloadResult.SUCCESS, isSuccessResultCode(), null);
        }
        log.info("RESULT " + getResult());
        mGotoPageReceiver.unregisterReceiver(context);
    }

    /**
     * Keeps the fetched size in the field, so progress arithmetic uses the latest value.
     */
    @Override
    public long getFileSize() {
        fileSize = super.getFileSize();
        return fileSize;
    }

    @Override
    protected void setResult(DownloadResult result) {
        mResult = result;
    }

    @Override
    public DownloadResult getResult() {
        return mResult;
    }

    @Override
    public void printDownloadStatus() {
        // Bytes are divided by 1024 twice to print megabytes with two decimals.
        log.info(String.format("Download status of %s\t\t - Downloaded %.2fMb\t of\t %.2fMb -\t %d", getName(), (float) downloadedBytes / 1024 / 1024, (float) fileSize / 1024 / 1024, percentage));
    }

    @Override
    public void setCallback(OnProgressUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public OnProgressUpdateCallback getCallback() {
        return callback;
    }

    /**
     * Pages are kept in a SparseArray keyed by page position, so adding a page with a queued
     * position replaces the earlier one. run relies only on addAll, add, poll, isEmpty and
     * setPosition.
     */
    private class ProgressiveDownloadQueue implements Queue<IPage> {
        /**
         * The page position that poll measures distance from; starts at the first position, 0.
         */
        private int position = 0;
        SparseArray<IPage> pages;

        public ProgressiveDownloadQueue() {
            pages = new SparseArray<>();
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public IPage remove() {
            return null;
        }

        @Override
        public boolean addAll(Collection<? extends IPage> pages) {
            for (IPage page : pages) {
                this.pages.put(page.getPosition(), page);
            }
            return true;
        }

        @Override
        public void clear() {
            pages.clear();
        }

        @Override
        public boolean contains(Object object) {
            if (object instanceof IPage) {
                IPage p = (IPage) object;
                if (pages.get(p.getPosition()) != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            for (Object o : collection) {
                if (o instanceof IPage) {
                    IPage p = (IPage) o;
                    if (pages.get(p.getPosition()) == null) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return pages.size() == 0;
        }

        /**
         * Returns a copy of the queued pages in ascending position order; changes through the
         * iterator do not reach the queue.
         */
        @Override
        public Iterator<IPage> iterator() {
            List<IPage> pages = new ArrayList<>();
            for (int i = 0; i < this.pages.size(); i++) {
                int pagePosition = this.pages.keyAt(i);
                pages.add(this.pages.get(pagePosition));
            }
            return pages.iterator();
        }

        @Override
        public boolean remove(Object object) {
            if (object instanceof IPage) {
                IPage p = (IPage) object;
                pages.remove(p.getPosition());

            }
            return false;
        }

        /**
         * Stops at the first element that is not a queued page and returns false; pages removed
         * before it stay removed.
         */
        @Override
        public boolean removeAll(Collection<?> collection) {
            for (Object o : collection) {
                if (o instanceof IPage) {
                    IPage p = (IPage) o;
                    if (pages.get(p.getPosition()) != null) {
                        pages.remove(p.getPosition());
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return false;
        }

        @Override
        public int size() {
            return pages.size();
        }

        @Override
        public Object[] toArray() {
            return null;
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return null;
        }

        @Override
        public boolean add(IPage p) {
            pages.put(p.getPosition(), p);
            return true;
        }

        @Override
        public IPage element() {
            return null;
        }

        @Override
        public boolean offer(IPage e) {
            return false;
        }

        @Override
        public IPage peek() {
            return null;
        }

        /**
         * Takes out the queued page nearest to the current reading position.
         */
        @Override
        public IPage poll() {
            int distance = Integer.MAX_VALUE;
            int key = Integer.MAX_VALUE;
            IPage page;
            if (pages.size() > 0) {
                for (int i = 0; i < pages.size(); i++) {
                    IPage p = pages.get(pages.keyAt(i));
                    int d = Math.abs(p.getPosition() - position);
                    if (d < distance) {
                        distance = d;
                        key = p.getPosition();
                    }
                }
                page = pages.get(key);
                pages.remove(key);
            } else {
                page = null;
            }
            return page;
        }

    }
}
