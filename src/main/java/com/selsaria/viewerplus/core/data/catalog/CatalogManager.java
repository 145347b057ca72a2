/*
 * Keeps the catalog of the configured app and refreshes it off the main thread. getCatalog builds
 * it lazily from the local file. fetchCatalog, on its own single worker, downloads the catalog
 * file, then the authorizations and active subscriptions, builds a new Catalog and swaps it in
 * under the manager's lock. On the main thread it then requests prices and tells the listener.
 * requestDescriptor queues issue descriptor downloads on a second single worker and broadcasts
 * once one is saved. The app id is read from the configuration on each call, never stored.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the catalog of the configured app. The catalog is built from the local catalog file on
 * first use and rebuilt by every fetchCatalog, after the catalog file, the purchase
 * authorizations and the active subscriptions have been downloaded; the store prices of the new
 * catalog are then requested.
 */
public class CatalogManager implements ICatalogManager {

    private static final Logger log = LoggerFactory.getLogger(CatalogManager.class);

    protected Context mContext;
    private ICatalog mCatalog;
    /**
     * volatile because the fetch worker writes it and any thread reads it without the lock.
     */
    private volatile boolean mCatalogFetched = false;

    /**
     * Bound to the main looper, so price requests and fetch listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** one worker for catalog fetches, one for descriptor requests: each kind runs in order */
    private final ExecutorService mFetchExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService mDescriptorExecutor = Executors.newSingleThreadExecutor();
    /** issues whose descriptor request is queued or running */
    private final Set<Long> mRequestedDescriptors = new HashSet<Long>();

    /**
     * Builds nothing yet: the Catalog constructor itself asks VPApplication for this manager.
     */
    public CatalogManager(Context context) {
        mContext = context;
    }

    @Override
    public synchronized ICatalog getCatalog() {
        // synchronized, so a lazy build here cannot interleave with the swap in fetchCatalog;
        // after the first build, only fetchCatalog replaces the catalog.
        if (mCatalog == null) {
            log.debug("getCatalog - building the catalog from the local file");
            mCatalog = new Catalog(mContext, getCurrentAppId());
        }
        return mCatalog;
    }

    @Override
    public void fetchCatalog(final CatalogFetchCompleteListener listener) {
        log.debug("fetchCatalog");
        // Queued fetches run one at a time in call order, so overlapping calls each download and
        // rebuild, and the later one's catalog stays in place.
        mFetchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String appId = getCurrentAppId();
                DownloadRunnable download = VPApplication.getInstance().getWebservice().downloadCatalog(appId, null);
                // The returned runnable runs here on the worker and blocks it. The steps below run
                // whatever the result, and the listener then receives that result.
                download.run();
                final DownloadResult result = download.getResult();
                log.info("fetchCatalog - %s: %s", appId, result);

                // Authorizations are saved into the current catalog; the new one reads them back.
                BaseReceiptManager receiptManager = VPApplication.getInstance().getReceiptManager();
                String store = VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString();
                receiptManager.getAuthorizations(store);
                receiptManager.getActiveSubscriptions(store);

                // Built outside the lock, so callers of getCatalog are not held up while the
                // catalog is built; only the reference swap is synchronized.
                final ICatalog catalog = new Catalog(mContext, appId);
                synchronized (CatalogManager.this) {
                    mCatalog = catalog;
                }
                // Set after the swap, so a thread that sees true also gets the new catalog from
                // getCatalog.
                mCatalogFetched = true;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both run on the main thread: prices are requested first, then the
                        // listener gets the new catalog and the download result.
                        populatePrices(catalog);
                        listener.onFetchComplete(catalog, result);
                    }
                });
            }
        });
    }

    /**
     * Asks the store for the prices of every issue and subscription of the catalog, starting the
     * purchase manager first when needed.
     */
    private void populatePrices(ICatalog catalog) {
        final IPurchaseManager purchaseManager = VPApplication.getInstance().getPurchaseManager();
        // Without a purchase manager no prices are requested.
        if (purchaseManager == null) {
            return;
        }
        String appId = getCurrentAppId();
        final List<IPurchasableItem> items = new ArrayList<IPurchasableItem>();
        // isIssue filters out entries that are not issues; the subscriptions are added after them.
        for (ICatalogSectionItem item : catalog.getAllIssues(appId, false)) {
            if (item.isIssue()) {
                items.add(item);
            }
        }
        items.addAll(catalog.getSubscriptions(appId));
        // When the purchase manager has not started, prices are requested only once startup
        // succeeds; a failed startup requests none.
        if (purchaseManager.isStartUpComplete()) {
            purchaseManager.populatePrices(items);
        } else {
            purchaseManager.startUp(mContext, new OnPurchaseManagerStartupFinished() {
                @Override
                public void onStartupFinished(boolean success) {
                    if (success) {
                        purchaseManager.populatePrices(items);
                    }
                }
            });
        }
    }

    @Override
    public boolean isCatalogFetched() {
        return mCatalogFetched;
    }

    @Override
    public String getCurrentAppId() {
        return VPApplication.getInstance().getVPConfiguration().getAppId();
    }

    @Override
    public boolean isPurchased(String sku) {
        // A SKU counts as purchased when the current catalog holds an authorization id for it. The
        // first call may build the catalog from the local file.
        return getCatalog().getAuthorizationId(sku) != null;
    }

    /**
     * Downloads the descriptor off the main thread when the issue has none yet or the catalog
     * holds a newer export than the one saved (the issue then needs an update), unzips it and
     * sends IssueDescriptorDownloadedReceiver. Repeated requests for a queued issue are dropped.
     */
    @Override
    public void requestDescriptor(final ICatalogItem item) {
        final Long issueId = item.getId();
        synchronized (mRequestedDescriptors) {
            // add returns false when the id is already present, so a second request for a queued
            // or running issue returns at once.
            if (!mRequestedDescriptors.add(issueId)) {
                return;
            }
        }
        mDescriptorExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The finally block removes the id even when the download throws, so the issue can
                // be requested again later.
                try {
                    downloadDescriptorIfNeeded(item);
                } finally {
                    synchronized (mRequestedDescriptors) {
                        mRequestedDescriptors.remove(issueId);
                    }
                }
            }
        });
    }

    private void downloadDescriptorIfNeeded(ICatalogItem item) {
        final Long issueId = item.getId();
        final String appId = getCurrentAppId();
        final IFileManager fileManager = VPApplication.getInstance().getFileManager();
        // Read through getCatalog, so the new date is saved into whichever catalog is in force at
        // that time.
        ICatalog catalog = getCatalog();
        Date newDate = item.getLatestExport();
        Date oldDate = catalog.getSavedIssueDate(appId, issueId);
        // Skips only when both hold: the catalog's export date is not later than the saved one,
        // and the descriptor database file exists. An equal date with a deleted database still
        // downloads again.
        if (!newDate.after(oldDate) && fileManager.getIssueDescriptorDatabase(issueId).exists()) {
            return;
        }
        log.info("requestDescriptor - downloading the descriptor of %s", item);
        DownloadRunnable download = VPApplication.getInstance().getWebservice().downloadIssueDescriptor(item, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                if (result == DownloadResult.SUCCESS) {
                    // Unzips into the issue's databases directory, and only after a successful
                    // download.
                    fileManager.unzip(out, fileManager.getIssueDatabasesDir(issueId), true);
                }
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
            }

            @Override
            public boolean isCancelledCallback() {
                // Never cancelled: each descriptor download runs to its end.
                return false;
            }
        });
        download.run();
        // On failure the saved date is not updated, so the next request for this issue tries
        // again.
        if (download.getResult() != DownloadResult.SUCCESS) {
            log.warn("requestDescriptor - %s: %s", item, download.getResult());
            return;
        }

        // Covers may have changed with the export.
        VPApplication.getInstance().getImageCache().invalidateImageCached(item.getCoverSmallUrl());
        VPApplication.getInstance().getImageCache().invalidateImageCached(item.getCoverUrl());
        // Saved only after success, so a later request with the same export date and an existing
        // database is skipped.
        catalog.saveNewIssueDate(appId, issueId, newDate);

        // Sent last, from the descriptor worker, after the covers are invalidated and the date is
        // saved.
        IssueDescriptorDownloadedReceiver.sendBroadcast(mContext, issueId);
    }

    @Override
    public List<ActiveSubscription> getActiveSubscriptions() {
        return VPApplication.getInstance().getReceiptManager().getActiveSubscriptions();
    }
}
