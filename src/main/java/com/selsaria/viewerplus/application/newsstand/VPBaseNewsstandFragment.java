/*
 * Base for newsstand screens: it turns download, readability and purchase broadcasts into
 * overridable hooks, shows a blocking wait dialog, refreshes the catalog with start and end
 * tracking, and crossfades a blurred background. Receivers are built in onCreate, registered in
 * onResume and unregistered in onPause, so onCreate must run before the first resume. The wait
 * dialog is shared state guarded by the fragment's monitor. onDetach records whether the dialog
 * was up in mRestoreWaitDialog, and the next onResume reopens it on the new activity. Subclasses
 * override the hooks, which only log here, and getSectionName, which returns null here.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPBaseNewsstandFragment extends VPFragment {

    // logger
    private static Logger log = LoggerFactory.getLogger(VPBaseNewsstandFragment.class,
            LogcatWrapper.LogcatWrapperMode.DEFAULT);

    /**
     * Set in onAttach when the host activity implements IIssueActions; otherwise it keeps its
     * previous value, which is null on the first attach.
     */
    protected IIssueActions mActions;
    protected VPWaitDialog mWaitDialog;
    /**
     * True only between a detach that found the dialog showing and the next onResume or
     * dismissWaitDialog.
     */
    private boolean mRestoreWaitDialog;

    // download and purchase status receivers
    private IssueDownloadStartedReceiver mDownloadStartedReceiver;
    private IssueDownloadPauseReceiver mDownloadPauseReceiver;
    private IssueDownloadProgressReceiver mDownloadProgressReceiver;
    private IssueDownloadResultReceiver mDownloadResultReceiver;
    private IssueReadableReceiver mIssueReadableReceiver;
    private ItemPurchasedReceiver mItemPurchasedReceiver;
    private SinglePurchaseFailedReceiver mPurchaseFailed;

    protected Map<String, ICatalogSectionItem> mItemsMap = new HashMap<String, ICatalogSectionItem>();
    protected List<ICatalogKey> mCatalogKeysList = new ArrayList<ICatalogKey>();

    /**
     * SparseArray keys are plain ints, so lookups avoid boxing an Integer key.
     */
    protected SparseArray<List<ICatalogSectionItem>> mCategorizedItems = new SparseArray<List<ICatalogSectionItem>>();

    /**
     * Receivers are created in onCreate, so calling this earlier throws a NullPointerException.
     */
    protected void onRegisterReceivers(Context ctx) {
        mDownloadPauseReceiver.registerReceiver(ctx);
        mDownloadProgressReceiver.registerReceiver(ctx);
        mDownloadStartedReceiver.registerReceiver(ctx);
        mDownloadResultReceiver.registerReceiver(ctx);
        mIssueReadableReceiver.registerReceiver(ctx);
        mItemPurchasedReceiver.registerReceiver(ctx);
        mPurchaseFailed.registerReceiver(ctx);
    }

    /**
     * Mirrors onRegisterReceivers, so no hook runs while the fragment is paused.
     */
    protected void onUnregisterReceivers(Context ctx) {
        mDownloadPauseReceiver.unregisterReceiver(ctx);
        mDownloadProgressReceiver.unregisterReceiver(ctx);
        mDownloadStartedReceiver.unregisterReceiver(ctx);
        mDownloadResultReceiver.unregisterReceiver(ctx);
        mIssueReadableReceiver.unregisterReceiver(ctx);
        mItemPurchasedReceiver.unregisterReceiver(ctx);
        mPurchaseFailed.unregisterReceiver(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.verb("onCreate");

        setHasOptionsMenu(true);

        // The retained instance keeps these fields across configuration changes; onDetach
        // therefore drops the dialog, which belongs to the old activity.
        setRetainInstance(true);

        mDownloadStartedReceiver = new IssueDownloadStartedReceiver() {
            @Override
            public void onIssueDownloadStarted(String apk, Long storeId, boolean isMagDemo) {
                // Each receiver forwards its arguments unchanged to the matching protected hook on
                // this fragment.
                VPBaseNewsstandFragment.this.onIssueDownloadStart(apk, storeId, isMagDemo);
            }
        };
        mDownloadPauseReceiver = new IssueDownloadPauseReceiver() {
            @Override
            public void onIssueDownloadPaused(String apk, Long storeId, boolean isMagDemo) {
                // The qualifier is required here because the hook has the same name as the
                // receiver method; an unqualified call would recurse into the receiver itself.
                VPBaseNewsstandFragment.this.onIssueDownloadPaused(apk, storeId, isMagDemo);
            }
        };
        mDownloadProgressReceiver = new IssueDownloadProgressReceiver() {
            @Override
            public void onIssueDownloadProgress(int progress, String apk, Long storeId, boolean isMagDemo) {
                VPBaseNewsstandFragment.this.onIssueDownloadProgressChange(progress, apk, storeId, isMagDemo);
            }
        };
        mDownloadResultReceiver = new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String apk, Long storeId,
                                              IssueDownloadService.IssueDownloadResult result, boolean isMagDemo) {
                VPBaseNewsstandFragment.this.onIssueDownloadResultChange(apk, storeId, result, isMagDemo);
            }
        };

        mIssueReadableReceiver = new IssueReadableReceiver() {
            @Override
            public void onIssueReadable(String apk, Long storeId, boolean isMagDemo) {
                // Qualified for the same reason: the receiver's own method is also named
                // onIssueReadable.
                VPBaseNewsstandFragment.this.onIssueReadable(apk, storeId, isMagDemo);
            }
        };

        mItemPurchasedReceiver = new ItemPurchasedReceiver() {
            @Override
            public void onItemPurchased(String sku) {
                VPBaseNewsstandFragment.this.onIssuePurchased(sku);
            }
        };

        mPurchaseFailed = new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String sku) {
                VPBaseNewsstandFragment.this.onIssuePurchasedFailed(sku);
            }
        };
    }

    @Override
    public void onResume() {
        log.verb("onResume");
        super.onResume();
        onRegisterReceivers(getActivity());
        // Example: the dialog was showing at rotation, onDetach set the flag, and this resume
        // shows a fresh dialog on the new activity.
        if (mRestoreWaitDialog) {
            mRestoreWaitDialog = false;
            showWaitDialog();
        }
        // With the base getSectionName the tracker receives a null section.
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onPause() {
        log.verb("onPause");
        // Unregistering before super.onPause stops broadcasts before the fragment is paused.
        onUnregisterReceivers(getActivity());
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without IIssueActions is logged and tolerated rather than crashing the attach.
        try {
            mActions = (IIssueActions) activity;
        } catch (ClassCastException e) {
            log.warn("hosting activity must implements IIssueActions interface");
        }
    }

    @Override
    public void onDetach() {
        // Same monitor as the synchronized showWaitDialog and dismissWaitDialog methods, so the
        // flag and reference change together.
        synchronized (this) {
            if (mWaitDialog != null) {
                // The state is read before dismissing, because the window must not outlive the
                // activity being detached.
                mRestoreWaitDialog = mWaitDialog.isShowing();
                if (mRestoreWaitDialog)
                    mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }
        super.onDetach();
    }


    /**
     * Shows the wait dialog, starts an asynchronous catalog fetch, then tracks the START event;
     * the listener tracks the matching END event.
     */
    protected void refreshNewsstand() {
        log.verb("refreshNewsstand");
        showWaitDialog();
        // perform a catalog refresh
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {

            public void onFetchComplete(ICatalog c, DownloadResult result) {
                // Any result other than SUCCESS or FAILED records no END event, but the hook and
                // dismissal below still run.
                if (result == DownloadResult.SUCCESS)
                    VPApplication.getInstance()
                            .getVPTracker2()
                            .trackCatalogUpdate(getSectionName(), VPTrackerEvent2.VPTrackerEventResult.SUCCESS,
                                    VPTrackerInterface2.EventState.END);
                else if (result == DownloadResult.FAILED)
                    VPApplication.getInstance()
                            .getVPTracker2()
                            .trackCatalogUpdate(getSectionName(), VPTrackerEvent2.VPTrackerEventResult.FAIL,
                                    VPTrackerInterface2.EventState.END);
                // The subclass hook runs while the dialog is still visible; dismissal comes after
                // it.
                onRefreshCatalogComplete();
                dismissWaitDialog();
            }
        });
        VPApplication.getInstance()
                .getVPTracker2()
                .trackCatalogUpdate(getSectionName(), null, VPTrackerInterface2.EventState.START);

    }

    /**
     * The default hooks below only log; subclasses update their item views by overriding them.
     */
    protected void onIssueDownloadStart(String apk, Long storeId, boolean isMagDemo) {
        log.debug("onIssueDownloadStart: " + storeId);
    }

    protected void onIssueDownloadPaused(String apk, Long storeId, boolean isMagDemo) {
        log.debug("onIssueDownloadPaused: " + storeId);
    }

    protected void onIssueDownloadProgressChange(int progress, String apk, Long storeId, boolean isMagDemo) {
        // storeId is a Long and is passed into a %d placeholder.
        log.debug("onIssueDownloadProgressChange: %d - progress %d", storeId, progress);
    }

    protected void onIssuePurchased(String sku) {
        log.debug("onIssuePurchased: " + sku);
    }

    protected void onIssuePurchasedFailed(String sku) {
        log.debug("onIssuePurchasedFailed: " + sku);
    }

    protected void onIssueDownloadResultChange(String apk, Long storeId, IssueDownloadService.IssueDownloadResult result,
                                               boolean isMagDemo) {
        log.debug("onIssueDownloadResultChange: %d - %s", storeId, result);
    }

    protected void onIssueReadable(String apk, Long storeId, boolean isMagDemo) {
        log.debug("onIssueReadable: " + storeId);
    }

    protected void onRefreshCatalogComplete() {
        log.debug("onRefreshCatalogComplete");
    }

    /**
     * Drawable currently displayed in blurBg; the next transition fades from it.
     */
    protected Drawable oldBackground;
    protected ImageView blurBg;
    protected AsyncTask<String, Void, Bitmap> blurEffectTask;

    /**
     * Each call builds a new task, since an AsyncTask instance can execute only once.
     */
    protected AsyncTask<String, Void, Bitmap> getNewBlurTask(final Context ctx) {
        return new AsyncTask<String, Void, Bitmap>() {

            protected Bitmap doInBackground(String... url) {
                VPApplication.getInstance().getImageCache();
                // Only the first URL passed to execute is used.
                Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(url[0]);
                return bmp;
            }

            protected void onPostExecute(Bitmap result) {
                // getResources needs an attached fragment, and the fragment may have detached
                // while the bitmap loaded.
                if (isAdded()) {
                    // On the first run there is no previous image, so the default blur drawable is
                    // the starting layer.
                    if (oldBackground == null) {
                        oldBackground = getResources().getDrawable(R.drawable.bg_default_blur);
                    }
                    Drawable d = new BitmapDrawable(getResources(), result);
                    // The TransitionDrawable fades layer 0 into layer 1 over 300 ms; the new
                    // bitmap then becomes the start point for the next change.
                    Drawable[] arrayDrawable = {oldBackground, d};
                    TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
                    blurBg.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(300);
                    oldBackground = d;

                }
            }
        };
    }

    /**
     * Nothing happens when the kiosk blur setting is off. A task still pending or running is
     * cancelled with interruption and replaced, so a late result from an older URL cannot
     * overwrite a newer one.
     */
    protected void applyBlurEffect(Context ctx, String url) {
        if (VPApplication.getInstance().getVPConfiguration().isKioskBlurEffectEnabled()) {
            if (blurEffectTask == null) {
                blurEffectTask = getNewBlurTask(ctx);
            } else {
                // A finished or cancelled task cannot be executed again, so it is replaced without
                // a cancel call.
                if (blurEffectTask.isCancelled() || blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    blurEffectTask = getNewBlurTask(ctx);
                } else {
                    blurEffectTask.cancel(true);
                    blurEffectTask = getNewBlurTask(ctx);
                }
            }
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
            // AsyncTasks on the serial executor.
            blurEffectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

    }

    /**
     * Does nothing while detached; the dialog is not cancelable, so it stays up until
     * dismissWaitDialog runs.
     */
    protected synchronized void showWaitDialog() {
        if (getActivity() != null) {
            if (mWaitDialog == null) {
                mWaitDialog = new VPWaitDialog(getActivity());
                mWaitDialog.setCancelable(false);
            }
            // Reusing the existing dialog means repeated calls show a single dialog.
            if (!mWaitDialog.isShowing())
                mWaitDialog.show();
        }
    }

    /**
     * Clearing the flag keeps a refresh that finishes while detached from reopening the dialog on
     * the next resume.
     */
    protected synchronized void dismissWaitDialog() {
        mRestoreWaitDialog = false;
        if (mWaitDialog != null && mWaitDialog.isShowing())
            mWaitDialog.dismiss();
        // The reference is dropped so the next showWaitDialog builds a dialog for the current
        // activity.
        mWaitDialog = null;
    }

    @Override
    public VPAppSection getSectionName() {
        // Subclasses return their section; null here reaches every tracker call made by this
        // class.
        return null;
    }

    @Override
    public String getName() {
        // Uses the class literal rather than getClass, so subclasses report this base name unless
        // they override it.
        return VPBaseNewsstandFragment.class.getSimpleName();
    }
}
