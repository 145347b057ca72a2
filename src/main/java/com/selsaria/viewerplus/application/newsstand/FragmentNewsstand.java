/*
 * Shows the newsstand screen: a main issue panel plus whichever cover browsers the inflated layout
 * contains (a horizontal cover pager, a vertical cover list, a smartphone cover pager with seek
 * bar, a category bar or a category spinner), all built from catalog keys the hosting activity
 * supplies. onCreate obtains the keys, then onCreateView and onConfigurationChanged inflate the
 * layout and call initLayout, which fetches the catalog if needed and runs startUpLayout to wire
 * listeners and selection, while startUpViews repopulates the browsers. Broadcast receivers
 * registered in onResume and unregistered in onPause keep the visible covers in step with
 * download, purchase, pricing and readability events. Selection indexes and the saved main item
 * live in fields so they survive pause and rotation, and cover selections start a background task
 * that cross-fades a blurred background image.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverSeekBar;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.CategoryBarAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.HorizontalCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.tablet.HorizontalCoverViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.application.newsstand.tablet.VerticalCoverListView;
import com.selsaria.viewerplus.application.newsstand.tablet.VerticalCoverListViewAdapter;
import com.selsaria.viewerplus.core.FragmentNewsstandConfigurator;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.List;

public class FragmentNewsstand extends VPFragment {
    /**
     * Shown by refreshNewsstand while advertising and catalog are fetched, and dismissed once the
     * catalog fetch completes; any dialog still open is dismissed before a new one replaces it.
     */
    protected VPWaitDialog waitDialog;
    /**
     * Category currently displayed; null until startUpLayout picks one, and onResume treats a
     * non-null value on smartphones as the sign that startUpLayout has already run.
     */
    protected ICatalogKey selectedCategoryKey = null;
    /**
     * Cover position saved by onConfigurationChanged; -1 means nothing pending, and the spinner
     * listener consumes it once and resets it to -1.
     */
    int selectedOnRotation = -1;
    /**
     * Keys supplied by the hosting activity in onCreate; startUpLayout falls back to the element
     * at index 0, so the list is expected to hold at least one key.
     */
    private List<ICatalogKey> catalogKeys;
    private FragmentNewsstandConfigurator fragmentConfigurator;
    private HorizontalCoverViewPager tabletCoverPager;
    private VerticalCoverListView tabletCoverListView;
    private SmartphoneCoverViewPager smartphoneCoverPager;
    private SmartphoneCoverSeekBar smartphoneSeekBar;
    private HorizontalListView categoryBar;
    private Spinner categorySpinner;
    private MainIssueView mainItem;
    /**
     * Page index of the smartphone cover pager, kept by the page listener so startUpViews can
     * return the pager and seek bar to the same page.
     */
    private int smartphoneSelectedItem = 0;
    /**
     * Index into catalogKeys of the category chosen in the bar or the spinner; the cover click
     * listener uses it to pick the key handed to the main item.
     */
    private int categoryBarSelectedItem = 0;
    /**
     * Position of the last clicked cover, reused when the tablet pager or list is re-initialised
     * and to pick the main item from the startup section.
     */
    private int tabletCoverPagerSelectedItem = 0;
    private OnCoverClickListener onCoverClickListener;
    /**
     * Key flagged as main item at startup; startUpViews uses it once for the tablet pager and then
     * clears it.
     */
    private ICatalogKey selectedMainItemKey = null;
    /**
     * Created lazily the first time a preview download starts and made non-cancelable; it is
     * dismissed by the preview download result or after the reader activity is launched.
     */
    private VPWaitDialog previewWaitDialog;
    /**
     * True until the first layout pass has applied the startup keys; startUpLayout reads the
     * startup flags only while it is true, and onResume refreshes tablet views only once it is
     * false.
     */
    private boolean isFirstStartUp = true;
    /**
     * Page count of the smartphone adapter after a spinner selection; -1 until the first
     * selection.
     */
    private int maxIssue = -1;
    private ImageView mBackground;
    /**
     * Drawable currently behind the covers; each blur transition fades from it to the new image
     * and then stores the new image here.
     */
    private Drawable oldBackground;
    /**
     * Main item and category captured on pause or rotation; whichever of startUpLayout or
     * startUpViews restores them first clears both fields so they are applied only once.
     */
    private ICatalogKey savedCatalogKey = null;
    private ICatalogItem savedCatalogItem = null;
    /**
     * Holds the latest blur task so applyBlurEffect can cancel a running one before starting the
     * next, and onPause can cancel it.
     */
    private android.os.AsyncTask<String, Void, Bitmap> blurEffectTask;
    private static Logger log = LoggerFactory.getLogger(FragmentNewsstand.class);
    /**
     * Refreshes only the main panel, and only when its item's id equals the id whose descriptor
     * finished downloading.
     */
    IssueDescriptorDownloadedReceiver issueDescriptorDownloadedReceiver = new IssueDescriptorDownloadedReceiver() {
        @Override
        public void onIssueDescriptorDownloaded(Long issueId) {
            log.debug("DownloadIssueDescriptor received: " + issueId);
            if (mainItem != null && mainItem.getItem() != null) {
                // The ids are boxed Longs, so they are compared as primitive values; == on two
                // Long objects would compare references.
                if (mainItem.getItem().getId().longValue() == issueId.longValue()) {
                    log.debug("refreshing...");
                    mainItem.refreshItemState();
                }
            }
        }
    };
    /**
     * Pause events refresh the matching cover in every browser that exists; the main panel and the
     * smartphone page also switch their progress display to indeterminate.
     */
    IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {
        @Override
        public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
            log.debug("DownloadPause received: " + issueId);
            if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                mainItem.refreshItemState();
                mainItem.setProgressIndeterminate();
            }
            if (smartphoneCoverPager != null) {
                MainIssueView issue = null;
                // Only the pager's current child views are examined; children that are not
                // MainIssueView throw ClassCastException and are skipped, and the search stops at
                // the first id match.
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        MainIssueView candidate = (MainIssueView)smartphoneCoverPager.getChildAt(i);
                        if (candidate.getItem().getId().longValue() == issueId.longValue()) {
                            issue = candidate;
                            break;
                        }
                    } catch (ClassCastException e) {}
                }
                if (issue != null) {
                    issue.refreshItemState();
                    issue.setProgressIndeterminate();
                }
            }
            if (tabletCoverPager != null) {
                // Tablet pager children are cast straight to IssueViewSmall, and every child with
                // a matching id is refreshed, with no early exit.
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall issue = (IssueViewSmall) tabletCoverPager.getChildAt(i);
                    if (issue.getItem().getId().equals(issueId)) {
                        issue.refreshItemState();
                    }
                }
            }
            if (tabletCoverListView != null) {
                // The list can contain header views, so children are filtered with instanceof
                // before the cast.
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall issue = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                        if (issue.getItem().getId().equals(issueId)) {
                            issue.refreshItemState();
                        }
                    }
                }
            }
        }
    };
    IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {
        @Override
        public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
            // Progress events without an issue id are ignored before any view is touched.
            if (issueId == null) {
                return;
            }
            log.debug("DownloadProgress received: " + issueId + " - " + progress + "%");
            if (mainItem != null) {
                // Unlike the other receivers, the main panel's item is checked for null before its
                // id is read.
                ICatalogItem item = mainItem.getItem();
                if (item != null) {
                    Long id = item.getId();
                    if (id.longValue() == issueId.longValue()) {
                        mainItem.refreshItemState();
                        // The progress value is passed through unchanged as the percentage that is
                        // logged above.
                        mainItem.setProgress(progress);
                    }
                }
            }
            if (smartphoneCoverPager != null) {
                MainIssueView issue = null;
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        MainIssueView candidate = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        if (candidate.getItem().getId().longValue() == issueId.longValue()) {
                            issue = candidate;
                            break;
                        }
                    } catch (ClassCastException e) {
                    }
                }
                if (issue != null) {
                    issue.refreshItemState();
                    issue.setProgress(progress);
                }
            }
            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall issue = (IssueViewSmall) tabletCoverPager.getChildAt(i);
                    if (issue.getItem().getId().equals(issueId)) {
                        issue.refreshItemState();
                    }
                }
            }
            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall issue = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                        if (issue.getItem().getId().equals(issueId)) {
                            issue.refreshItemState();
                        }
                    }
                }
            }
        }
    };
    /**
     * A preview download gets a blocking wait dialog instead of progress on the covers; a full
     * download refreshes the matching covers and marks their progress as indeterminate.
     */
    IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {
        @Override
        public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
            if (downloadingPreview) {
                // The dialog is built once and reused for later previews.
                if (previewWaitDialog == null) {
                    previewWaitDialog = new VPWaitDialog(getActivity());
                    previewWaitDialog.setCancelable(false);
                }
                previewWaitDialog.show();
            } else {
                log.debug("DownloadStart received: " + issueId);
                if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                    mainItem.refreshItemState();
                    mainItem.setProgressIndeterminate();
                }
                if (smartphoneCoverPager != null) {
                    MainIssueView issue = null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                        try {
                            MainIssueView candidate = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (candidate.getItem().getId().longValue() == issueId.longValue()) {
                                issue = candidate;
                                break;
                            }
                        } catch (ClassCastException e) {
                        }
                    }
                    if (issue != null) {
                        issue.refreshItemState();
                        issue.setProgressIndeterminate();
                    }
                }
                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall issue = (IssueViewSmall) tabletCoverPager.getChildAt(i);
                        if (issue.getItem().getId().equals(issueId)) {
                            issue.refreshItemState();
                        }
                    }
                }
                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall issue = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                            if (issue.getItem().getId().equals(issueId)) {
                                issue.refreshItemState();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * For previews only the wait dialog is closed; for full downloads the matching covers are
     * refreshed. In both cases the result is then handed to the hosting activity, which must be a
     * VPBaseNewsstandActivity for the cast to succeed.
     */
    IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
        @Override
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean previewDownloading) {
            log.debug("DownloadResult received: " + result);
            if (previewDownloading) {
                if (previewWaitDialog != null) {
                    previewWaitDialog.dismiss();
                }
            } else {
                if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                    mainItem.refreshItemState();
                }

                if (smartphoneCoverPager != null) {
                    MainIssueView issue=null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++){
                        try {
                            MainIssueView candidate = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (candidate.getItem().getId().longValue() == issueId.longValue()) {
                                issue = candidate;
                                break;
                            }
                        }catch (ClassCastException e){}
                    }

                    if (issue!=null){
                        issue.refreshItemState();
                    }
                }
                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall issue = (IssueViewSmall) tabletCoverPager.getChildAt(i);
                        if (issue.getItem().getId().equals(issueId)) {
                            issue.refreshItemState();
                        }
                    }
                }
                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall issue = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                            if (issue.getItem().getId().equals(issueId)) {
                                issue.refreshItemState();
                            }
                        }
                    }
                }
            }

            // Forward the event to the hosting activity
            ((VPBaseNewsstandActivity)getActivity()).handleDownloadResult(result);
        }
    };
    /**
     * A readable preview is looked up in the catalog, fetched and opened straight in the reader; a
     * readable full issue refreshes the matching covers and is passed to the onCanReadIssue hook.
     */
    IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
        @Override
        public void onIssueReadable(String appId, Long issueId, boolean preview) {
            log.debug("IssueReadable received: " + issueId);
            if (preview) {
                ICatalogItem issue = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId, true);
                // The fetch completes through the callback, so the reader intent is built only
                // once the issue is available.
                VPApplication.getInstance().getIssueManager().fetchIssue(appId, issue, new IssueFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(IIssue issue) {
                        /*
                         * Launch Reader Activity
                         */
                        VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
                        // The reader activity class comes from the application's class loader
                        // rather than a fixed class.
                        Intent readerIntent = new Intent(getActivity(), VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
                        // Each reader feature is enabled only when both the global configuration
                        // switch and its standard-mode key are true; for example, bookmarks
                        // enabled globally but viewer.standardMode.enableBookmark false gives
                        // bookmarkEnabled false.
                        readerIntent.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
                        readerIntent.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
                        readerIntent.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
                        readerIntent.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
                        readerIntent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
                        readerIntent.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
                        readerIntent.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
                        readerIntent.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
                        readerIntent.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
                        readerIntent.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
                        readerIntent.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
                        readerIntent.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
                        // The back button depends only on its standard-mode key, with no global
                        // switch.
                        readerIntent.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
                        // The id is read from the fetched issue's catalog item, while appId is the
                        // one carried by the broadcast.
                        readerIntent.putExtra("issueId", issue.getCatalogItem().getId());
                        readerIntent.putExtra("appId", appId);
                        // Marks the launch as a preview so the reader can tell it apart from a
                        // full issue.
                        readerIntent.putExtra("readerPreview", true);
                        startActivity(readerIntent);

                        //Close Dialog
                        if (previewWaitDialog != null) {
                            // Dismissed after startActivity, so the dialog stays up for the whole
                            // fetch.
                            previewWaitDialog.dismiss();
                        }
                    }
                });
            } else {
                if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                    mainItem.refreshItemState();
                    mainItem.setProgressIndeterminate();
                }
                if (smartphoneCoverPager != null) {
                    MainIssueView issue=null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++){
                        try {
                            MainIssueView candidate = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (candidate.getItem().getId().longValue() == issueId.longValue()) {
                                issue = candidate;
                                break;
                            }
                        }catch (ClassCastException e){}
                    }

                    if (issue!=null){
                        issue.refreshItemState();
                        issue.setProgressIndeterminate();
                    }
                }
                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall issue = (IssueViewSmall) tabletCoverPager.getChildAt(i);
                        if (issue.getItem().getId().equals(issueId)) {
                            issue.refreshItemState();
                        }
                    }
                }
                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall issue = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                            if (issue.getItem().getId().equals(issueId)) {
                                issue.refreshItemState();
                            }
                        }
                    }
                }

                // The hook receives a new blank View built on the activity, not one of the
                // on-screen covers; the base implementation does nothing.
                onCanReadIssue(getActivity(), new View(getActivity()), appId, issueId);
            }
        }
    };
    /**
     * Delegates to onIssuePurchased so subclasses can change how a purchase updates the screen.
     */
    protected ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
        @Override
        public void onItemPurchased(String purchasedSku) {
            log.info("onItemPurchased FragmentNewsstand");
            onIssuePurchased(purchasedSku);
        }
    };
    /**
     * A pricing change is not tied to one issue, so every main panel, page and cover view present
     * is refreshed without any id matching.
     */
    PricingUpdatedReceiver pricingUpdatedReceiver = new PricingUpdatedReceiver() {
        @Override
        public void onPricingUpdated() {
            log.debug("PricingUpdated received");
            if (mainItem != null) {
                mainItem.refreshItemState();
            }

            if (smartphoneCoverPager != null) {
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        MainIssueView candidate = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        candidate.refreshItemState();
                    } catch (ClassCastException e) {
                    }
                }
            }
            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall issue = (IssueViewSmall) tabletCoverPager.getChildAt(i);
                    issue.refreshItemState();
                }
            }
            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall issue = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                        issue.refreshItemState();
                    }
                }
            }
        }
    };


    /**
     * Reads the catalog keys once from the hosting activity, which is expected to implement
     * FragmentNewsstandConfigurator; the same object later supplies the action bar label.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.verb("onCreate");

        // Retrieve the Catalog keys exposed by the hosting activity
        try {
            fragmentConfigurator = (FragmentNewsstandConfigurator) getActivity();
        } catch (ClassCastException e) {
            log.error("hosting activity must be implements CatalogKeysInjector class");
        }
        catalogKeys = fragmentConfigurator.injectCatalogKeys();

        // Without this the options menu callbacks are not invoked and the refresh action does not
        // appear.
        setHasOptionsMenu(true);
        // A retained fragment keeps this instance and its fields across activity recreation, so
        // selection indexes and saved items carry over.
        setRetainInstance(true);
    }

    /**
     * Inflates without attaching to the container, since the framework attaches the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.verb("onCreateView");

        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_newsstand, container, false);
        this.initLayout(mainView);
        return mainView;
    }


    /**
     * Binds every view field from the inflated layout; lookups that find nothing leave the field
     * null, and those nulls decide which branches run throughout the class. When the catalog is
     * not yet fetched it fetches it first and then runs both startUpLayout and startUpViews;
     * otherwise it runs only startUpLayout and leaves the view refresh to onResume.
     */
    protected void initLayout(View mainView) {
        log.verb("initLayout");
        mBackground = (ImageView) mainView.findViewById(R.id.blur_bg);
        mainItem = (MainIssueView)mainView.findViewById(R.id.main_newsstand_item);
        tabletCoverPager = (HorizontalCoverViewPager)mainView.findViewById(R.id.horizontal_cover_view);
        smartphoneCoverPager = (SmartphoneCoverViewPager)mainView.findViewById(R.id.smartphone_cover_view);
        smartphoneSeekBar = (SmartphoneCoverSeekBar)mainView.findViewById(R.id.smartphone_cover_pager_seekbar);
        categoryBar = (HorizontalListView)mainView.findViewById(R.id.category_bar);
        categorySpinner = (Spinner)mainView.findViewById(R.id.category_spinner);
        tabletCoverListView = (VerticalCoverListView)mainView.findViewById(R.id.vertical_cover_view);

        if (!VPApplication.getInstance().getCatalogManager().isCatalogFetched()) {
            VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                @Override
                public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                    // The fetch callback may arrive off the main thread, and views must be changed
                    // on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startUpLayout();
                            startUpViews();
                        }
                    });
                }
            });
        } else {
            startUpLayout();
        }
    }


    /**
     * Chooses the startup category and main-item keys, builds the shared cover click listener,
     * wires the category bar, category spinner and smartphone pager, and finally restores a main
     * item saved by pause or rotation.
     */
    private void startUpLayout() {
        if (isFirstStartUp) {
            // Retrieve the selected keys at startup
            for (ICatalogKey k : catalogKeys) {
                if (k.isSelectedAtStartUp()) {
                    selectedCategoryKey = k;
                }
                if (k.mainItemAtStartUp()) {
                    selectedMainItemKey = k;
                }
            }
        }
        // If no selected key has been found at launch time select the first category
        if (selectedCategoryKey == null ) {
            // Falls back to the first key when none is flagged or nothing was selected before.
            selectedCategoryKey = catalogKeys.get(0);
        }

        // A single listener instance is passed to every cover browser's init, so clicks in any
        // browser update the same main panel and selection state.
        onCoverClickListener = new OnCoverClickListener() {
            @Override
            public void onCoverClick(int itemPosition, View view, ICatalogItem item, String price) {
                // Stored so a later re-init after rotation or refresh returns to the cover that
                // was clicked.
                tabletCoverPagerSelectedItem = itemPosition;
                log.debug("onCoverClickListener: " + item.getIssueCode());
                if (mainItem != null) {
                    // The key comes from the selected category index, not from the clicked view.
                    mainItem.setItem(catalogKeys.get(categoryBarSelectedItem), item);
                    // The background is blurred only when the item has a small cover URL.
                    if (item.getCoverSmallUrl()!=null){
                        applyBlurEffect(getActivity(), item.getCoverSmallUrl());
                    }

                    // Highlighting has two parts: the adapter remembers the selected position so
                    // recycled views draw it, and the visible children are cleared before the
                    // clicked one is marked.
                    if (view != null && view.getParent() != null) {
                        if (view.getParent() instanceof VerticalCoverListView) {
                            try {
                                VerticalCoverListView vcv = (VerticalCoverListView) view.getParent();
                                // The list's adapter is wrapped in a HeaderViewListAdapter because
                                // the list has headers, so it must be unwrapped to reach the cover
                                // adapter.
                                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) vcv.getAdapter();
                                VerticalCoverListViewAdapter adapter = (VerticalCoverListViewAdapter) headerAdapter.getWrappedAdapter();
                                adapter.setSelectedItem(itemPosition);

                                for (int i = 0; i < vcv.getChildCount(); i++) {
                                    if (vcv.getChildAt(i) instanceof IssueViewSmall) {
                                        ((IssueViewSmall) vcv.getChildAt(i)).setIssueSelected(false);
                                    }
                                }
                                IssueViewSmall siv = (IssueViewSmall) view;
                                siv.setIssueSelected(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (view.getParent() instanceof HorizontalCoverViewPager) {
                            try {
                                HorizontalCoverViewPager hcv = (HorizontalCoverViewPager) view.getParent();
                                HorizontalCoverViewPagerAdapter adapter = (HorizontalCoverViewPagerAdapter) hcv.getAdapter();
                                adapter.setSelectedItem(itemPosition);

                                for (int i = 0; i < hcv.getChildCount(); i++) {
                                    ((IssueViewSmall) hcv.getChildAt(i)).setIssueSelected(false);
                                }
                                IssueViewSmall siv = (IssueViewSmall) view;
                                siv.setIssueSelected(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Tracking happens only when the clicked view is attached to a parent,
                        // while the advertising broadcast below runs whenever the main panel
                        // exists.
                        VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(item);
                    }
                    log.debug("sending viewspace change notification " + item.getMagazineId() + " issue:" + item.getIssueCode());
                    // Tells advertising listeners which magazine and issue now occupy the view
                    // space.
                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                }
            }
        };

        // Category bar wiring: selecting a category records its index and key, refreshes the
        // subclass hook, resets the horizontal pager to position 0 and tracks the choice.
        if (categoryBar != null) {
            categoryBar.setAllowItemSelection(true);
            categoryBar.setForceChildreHeightToFillParent(true);
            categoryBar.setAdapter(new CategoryBarAdapter(catalogKeys));
            categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    log.debug("categoryBar: setOnItemSelectedListener");
                    categoryBarSelectedItem = position;
                    selectedCategoryKey = catalogKeys.get(categoryBarSelectedItem);
                    showMyDemosTxt();

                    if (tabletCoverPager != null) {
                        tabletCoverPager.init(onCoverClickListener, selectedCategoryKey, 0);
                    }
                    VPApplication.getInstance().getVPTracker2().trackNewsstandPanelSelection(selectedCategoryKey);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // indexOf returns -1 when the current key is not in the list.
            int index = categoryBarSelectedItem;
            if (selectedCategoryKey != null) {
                index = catalogKeys.indexOf(selectedCategoryKey);
            }
            categoryBar.setSelection(index);
            log.debug("selectedKey: " + selectedCategoryKey + " itemPosition: " + tabletCoverPagerSelectedItem);

            // On the first pass the pager is left for startUpViews to initialise; later passes,
            // such as after rotation, restore the last clicked position.
            if (tabletCoverPager != null && !isFirstStartUp) {
                log.debug("tabletCoverPager.init()");
                tabletCoverPager.init(onCoverClickListener, selectedCategoryKey, tabletCoverPagerSelectedItem);
            }

            // The startup main item is the first entry of the flagged key's section, and it is
            // used only if that entry is an issue.
            if (isFirstStartUp) {
                log.debug("firstStartUp " + selectedMainItemKey);
                if (selectedMainItemKey != null) {
                    log.debug("selectedMainItemKey != null ");
                    List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(selectedMainItemKey.getAppId(), selectedMainItemKey.getSectionId());
                    if (items != null && items.size() > 0) {
                        ICatalogSectionItem item = items.get(0);
                        if (item.isIssue()) {
                            mainItem.setItem(selectedMainItemKey, item);
                        }
                    }
                }
            }
            // Cleared so the startup keys are not applied again on the next layout pass.
            isFirstStartUp = false;
        }

        // Spinner wiring: it shows every catalog key and, on selection, rebuilds the smartphone
        // pager or the vertical list for that category.
        if (categorySpinner != null) {
            ArrayAdapter<ICatalogKey> dataAdapter = new ArrayAdapter<ICatalogKey>(getActivity(), R.layout.newsstand_category_spinner, R.id.category_label, catalogKeys);
            // With zero or one key there is nothing to choose, so the spinner is disabled and its
            // background made transparent.
            if(catalogKeys.size()<=1){
                //Remove downward arrow if there is only one category
                categorySpinner.setEnabled(false);
                categorySpinner.setBackgroundResource(R.drawable.transparent_bg_resource);
            }
            categorySpinner.setAdapter(dataAdapter);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View adapterView, int position, long id) {
                    log.debug("categorySpinner: setOnItemSelectedListener");
                    // Shares the same index field as the category bar, so the cover click listener
                    // finds the right key either way.
                    categoryBarSelectedItem = position;
                    selectedCategoryKey = catalogKeys.get(categoryBarSelectedItem);

                    showMyDemosTxt();

                    // The selected label is drawn in the medium typeface.
                    if (adapterView != null) {
                        ((TypefacedTextView) adapterView.findViewById(R.id.category_label)).setTypeface("medium");
                    }

                    if (smartphoneCoverPager != null) {
                        // After the rebuild, the item at position 0 drives the advertising
                        // broadcast and the blurred background.
                        smartphoneCoverPager.init(onCoverClickListener, catalogKeys.get(position));

                        ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(0);
                        if (item != null) {
                            AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                            if (adapterView != null) {
                                applyBlurEffect(adapterView.getContext(), item.getCoverUrl());
                            }
                        }

                        // The seek bar appears only with two or more issues; for example, 5 issues
                        // give a visible bar with max 5 and progress reset to 0.
                        maxIssue = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCount();
                        log.debug("MAX ISSUE: " + maxIssue);

                        if (smartphoneSeekBar != null) {
                            if (maxIssue >= 2) {
                                smartphoneSeekBar.setVisibility(View.VISIBLE);
                            } else {
                                smartphoneSeekBar.setVisibility(View.GONE);
                            }
                            log.debug("startUpLayout: smartphoneSeekBar.setProgress(0)");
                            smartphoneSeekBar.setProgress(0);
                            smartphoneSeekBar.setMax(maxIssue);
                        }
                    }

                    if (tabletCoverListView != null) {
                        // A rotation restore is consumed once: after the user clicks cover 3 and
                        // rotates, onConfigurationChanged saves 3, the list re-inits at 3 and the
                        // field returns to -1; any other category change starts the list at 0.
                        if (selectedOnRotation >= 0){
                            tabletCoverPagerSelectedItem = selectedOnRotation;
                            selectedOnRotation = -1;
                        }else{
                            tabletCoverPagerSelectedItem = 0;
                        }

                        tabletCoverListView.init(onCoverClickListener, catalogKeys.get(position), tabletCoverPagerSelectedItem);

                        // Same startup main-item choice as the category bar branch, for layouts
                        // that have the list but no bar.
                        if (isFirstStartUp) {
                            log.debug("firstStartUp");
                            if (selectedMainItemKey != null) {
                                List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(selectedMainItemKey.getAppId(), selectedMainItemKey.getSectionId());
                                if (items != null && items.size() > 0) {
                                    ICatalogSectionItem item = items.get(0);
                                    if (item.isIssue()) {
                                        mainItem.setItem(selectedMainItemKey, item);
                                    }
                                }
                            }
                        }

                        // Set only in the list branch, so a smartphone-only spinner selection
                        // leaves the flag as it was.
                        isFirstStartUp = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Keeps the seek bar and stored page index in step with swipes, and updates the
        // advertising space and blurred background for the page's item.
        if (smartphoneCoverPager != null) {
            smartphoneCoverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    //Do nothing
                }

                @Override
                public void onPageSelected(int position) {
                    log.debug("onPageSelected");
                    smartphoneSeekBar.setProgress(position);
                    smartphoneSelectedItem = position;

                    ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(position);

                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                    applyBlurEffect(smartphoneCoverPager.getContext(), item.getCoverUrl());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    //Do nothing
                }
            });
        }

        if (tabletCoverListView != null) {
            // Moves the spinner to the current category's index, falling back to the stored index
            // when no key is selected.
            int index = categoryBarSelectedItem;
            if (selectedCategoryKey != null) {
                index = catalogKeys.indexOf(selectedCategoryKey);
            }
            log.debug("setSelection: " + index);
            categorySpinner.setSelection(index);
        }

        // Restores the main item saved before rotation, then clears the saved fields so it is not
        // applied again.
        if (savedCatalogItem != null && savedCatalogKey != null) {
            //Restore Main Item
            mainItem.setItem(savedCatalogKey, savedCatalogItem);
            savedCatalogItem = null;
            savedCatalogKey = null;
        }
    }

    //Hook for subclasses, does nothing here
    protected void showMyDemosTxt() {
    }

    /**
     * Reports the simple class name as this fragment's name.
     */
    @Override
    public String getName() {
        return FragmentNewsstand.class.getSimpleName();
    }

    /**
     * Section reported to the tracker each time the fragment resumes.
     */
    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.ISSUE_CATALOG;
    }

    /**
     * Sets up the action bar, registers the receivers and refreshes the covers, then tracks the
     * section opening.
     */
    @Override
    public void onResume() {
        super.onResume();
        log.verb("onResume");

        // Initialize the ActionBar properties
        final ActionBar actionBar = getActivity().getActionBar();

        // The default logo is shown only when the configurator supplies no label; the title is set
        // to that label in both cases.
        if (fragmentConfigurator.getActionBarLabel() == null){
            actionBar.setLogo(R.drawable.logo_newsstand_top);
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(fragmentConfigurator.getActionBarLabel());

        // Registered on every resume and unregistered in onPause, so events arrive only while the
        // screen is in the foreground.
        this.registerReceivers(getActivity());

        //Refresh Views for Smartphone (once startUpLayout has picked a category after the first catalog fetch)
        if(VPUtilities.isSmartphone() && selectedCategoryKey != null){
            // Smartphones refresh as soon as a category exists; tablets refresh only after the
            // first layout pass has finished.
            startUpViews();
        }else if(!isFirstStartUp){
            //Refresh views on tablet
            startUpViews();
        }

        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Saves the main item and current category for restoration, stops receiving broadcasts and
     * cancels any blur task still running.
     */
    @Override
    public void onPause() {
        log.verb("onPause");
        if (mainItem != null) {
            // The saved key is the selected category key, not a key taken from the item itself.
            savedCatalogItem = mainItem.getItem();
            savedCatalogKey = selectedCategoryKey;
        }
        showMyDemosTxt();
        this.unregisterReceivers(this.getActivity());

        if (blurEffectTask != null) {
            // Cancelling with true allows the running background work to be interrupted.
            blurEffectTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Rebuilds the UI in place for the new configuration: the current cover position and main item
     * are saved, a fresh layout is inflated and bound through initLayout, and it replaces the old
     * children of the existing root view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Captured before the views are rebuilt, for the spinner listener to restore.
        selectedOnRotation = tabletCoverPagerSelectedItem;
        super.onConfigurationChanged(newConfig);
        log.verb("onConfigurationChanged");

        if (mainItem != null) {
            savedCatalogItem = mainItem.getItem();
            savedCatalogKey = selectedCategoryKey;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is added to the root only after initLayout has bound every
        // field to the new views.
        final View newView = inflater.inflate(R.layout.fragment_newsstand, null);
        final ViewGroup rootView = (ViewGroup) getView();
        // The old child views are dropped, so every view field must be rebound by initLayout,
        // which follows.
        rootView.removeAllViews();
        initLayout(newView);
        showMyDemosTxt();
        rootView.addView(newView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.verb("onCreateOptionsMenu");
        inflater.inflate(R.menu.fragment_newsstand_actionbar_menu, menu);
    }

    /**
     * The refresh action reloads the newsstand; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_refresh_newsstand:
                this.refreshNewsstand();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Only logs after the superclass has handled the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.verb("onActivityResult");
    }

    /**
     * Shows a non-cancelable wait dialog, fetches advertising assets, then fetches the catalog,
     * and finally reloads the views and closes the dialog on the UI thread. A START tracking event
     * is recorded after the fetch is requested, and an END event only for a SUCCESS or FAILED
     * catalog result.
     */
    public void refreshNewsstand() {
        log.verb("refreshNewsstand");
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        waitDialog = new VPWaitDialog(getActivity());
        waitDialog.setCancelable(false);
        waitDialog.show();
        //Fetch new Advertising Assets prior to updating the catalog
        VPApplication.getInstance().getAdvertisingManager().fetch(new AdvertisingFetchCallback() {
            @Override
            public void onPrefetchComplete(boolean r) {
                //Nothing to do
            }

            @Override
            public void onFetchComplete(boolean r) {
                //Update the Catalog
                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalog catalog, final DownloadResult result) {
                        //Reload views
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startUpViews();
                                waitDialog.dismiss();
                            }
                        });
                        // Results other than SUCCESS and FAILED record no END event.
                        if (result == DownloadResult.SUCCESS) {
                            VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
                        } else if (result == DownloadResult.FAILED) {
                            VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.FAIL, VPTrackerInterface2.EventState.END);
                        }
                    }
                });
            }
        });

        VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, null, VPTrackerInterface2.EventState.START);
    }

    /**
     * Repopulates every browser that exists with the selected category and stored positions,
     * restores a saved or startup main item, syncs the seek bar and refreshes the main panel's
     * state.
     */
    protected void startUpViews() {
        log.verb("startUpViews()");
        // Update CategoryBar
        if (categoryBar != null) {
            CategoryBarAdapter categoryBarAdapter = ((CategoryBarAdapter) categoryBar.getAdapter());
            // The category bar is reset to the full key list so new keys from a refreshed catalog
            // appear.
            categoryBarAdapter.setDataSet(catalogKeys);
            categoryBarAdapter.notifyDataSetChanged();
        }

        // Update SmartphoneCoverPager
        if (smartphoneCoverPager != null) {
            smartphoneCoverPager.init(onCoverClickListener, selectedCategoryKey);
            // The advertising broadcast uses the item at position 0, even though the pager is then
            // moved to the stored page.
            ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(0);
            if (item != null) {
                AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
            }
            smartphoneCoverPager.setCurrentItem(smartphoneSelectedItem);
        }

        // Update TabletCoverListView
        if (tabletCoverListView != null) {
            // When the list exists, a saved main item is restored and cleared here, so the tablet
            // pager branch below no longer finds it.
            tabletCoverListView.init(onCoverClickListener, selectedCategoryKey, tabletCoverPagerSelectedItem);
            if (savedCatalogItem != null && savedCatalogKey != null) {
                //Restore Main Item
                mainItem.setItem(savedCatalogKey, savedCatalogItem);
                savedCatalogItem = null;
                savedCatalogKey = null;
            }
        }

        // Update tabletCoverPager
        if (tabletCoverPager != null) {
            log.debug("SelectedKey: " + selectedCategoryKey + " MainItemKey: " + selectedMainItemKey);
            // A startup main-item key is used only once: the item at the last clicked position of
            // that key's section is shown, then the key is cleared.
            tabletCoverPager.init(onCoverClickListener, selectedCategoryKey, tabletCoverPagerSelectedItem);
            if (selectedMainItemKey != null) {
                List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(selectedMainItemKey.getAppId(), selectedMainItemKey.getSectionId());
                // Bounds check on the stored position; for example, position 4 in a section of 3
                // items leaves the main panel unchanged.
                if (items != null && items.size() > 0 && tabletCoverPagerSelectedItem < items.size()) {
                    log.info("setMainItem: " + selectedMainItemKey + " " + items.get(tabletCoverPagerSelectedItem).getMagazineName());
                    mainItem.setItem(selectedMainItemKey, items.get(tabletCoverPagerSelectedItem));
                }
                selectedMainItemKey = null;
            } else if (savedCatalogItem != null && savedCatalogKey != null) {
                //Restore Main Item
                mainItem.setItem(savedCatalogKey, savedCatalogItem);
                // Restored only when no startup key was pending, then cleared so it is applied
                // once.
                savedCatalogItem = null;
                savedCatalogKey = null;
            }
        }

        //Update smartphoneSeekBar
        if (smartphoneSeekBar != null) {
            log.debug("startUpViews : smartphoneSeekBar.setProgress(smartphoneSelectedItem)");
            // Brings the seek bar back to the restored page.
            smartphoneSeekBar.setProgress(smartphoneSelectedItem);
        }

        // The main panel is refreshed only when it already holds an item.
        if (mainItem != null && mainItem.getItem() != null) {
            mainItem.refreshItemState();
        }

        showMyDemosTxt();
    }


    /**
     * Builds a fresh blur task for each request, because an AsyncTask instance can run only once.
     * The background step loads a blurred image for the URL from the image cache; the UI-thread
     * step cross-fades from the previous background to it over 300 ms.
     */
    private android.os.AsyncTask<String, Void, Bitmap> getNewBlurTask(final Context context) {
        return new android.os.AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... urls) {
                VPApplication.getInstance().getImageCache();
                Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(urls[0]);
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                // The first transition fades from the default blurred background resource.
                if (oldBackground == null) {
                    oldBackground = VPApplication.getInstance().getResources().getDrawable(R.drawable.bg_default_blur);
                }

                final Drawable background = new BitmapDrawable(VPApplication.getInstance().getResources(), result);
                Drawable[] layers = new Drawable[]{oldBackground, background};
                final TransitionDrawable transitionBackground = new TransitionDrawable(layers);

                // The transition drawable replaces the image before the fade starts.
                mBackground.setImageDrawable(transitionBackground);
                transitionBackground.startTransition(300);
                // The new image becomes the starting layer for the next transition.
                oldBackground = background;

            }
        };

    }


    /**
     * Does nothing unless the configuration enables the newsstand blur effect. Any running task is
     * cancelled, and every call creates a new task, since finished or cancelled ones cannot be
     * re-run; the task runs on the thread pool executor instead of the default serial one.
     */
    private void applyBlurEffect(Context context, String coverUrl) {
        if (VPApplication.getInstance().getVPConfiguration().isNewsstandBlurEffectEnabled()) {
            if (blurEffectTask == null) {
                blurEffectTask = getNewBlurTask(context);
            } else {
                if (blurEffectTask.isCancelled() || blurEffectTask.getStatus().equals(android.os.AsyncTask.Status.FINISHED)) {
                    blurEffectTask = getNewBlurTask(context);
                } else {
                    blurEffectTask.cancel(true);
                    blurEffectTask = getNewBlurTask(context);
                }
            }
            blurEffectTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
        }
    }


    /**
     * Hook called when a full issue becomes readable; does nothing here.
     */
    protected void onCanReadIssue(Context context, View v, String appId, Long issueId) {
    }


    /**
     * Purchases are matched by SKU string instead of issue id; the matching main panel and
     * smartphone page switch to indeterminate progress, and matching tablet covers are refreshed.
     */
    protected void onIssuePurchased(String purchasedSku) {
        log.info("Issue purchased %s - mainIssueView %s", purchasedSku, mainItem != null ? mainItem.getItem().getSku() : null);
        if (mainItem != null && mainItem.getItem().getSku().equals(purchasedSku)) {
            mainItem.refreshItemState();
            mainItem.setProgressIndeterminate();
        }

        if (smartphoneCoverPager != null) {
            MainIssueView issue = null;
            for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                try {
                    MainIssueView candidate = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                    if (candidate.getItem().getSku().equals(purchasedSku)) {
                        issue = candidate;
                        break;
                    }
                } catch (ClassCastException e) {
                }
            }
            if (issue != null) {
                issue.refreshItemState();
                issue.setProgressIndeterminate();
            }
        }
        if (tabletCoverPager != null) {
            for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                IssueViewSmall issue = (IssueViewSmall) tabletCoverPager.getChildAt(i);
                if (issue.getItem().getSku().equals(purchasedSku)) {
                    issue.refreshItemState();
                }
            }
        }
        if (tabletCoverListView != null) {
            for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                    IssueViewSmall issue = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                    if (issue.getItem().getSku().equals(purchasedSku)) {
                        issue.refreshItemState();
                    }
                }
            }
        }
    }

    /**
     * All eight receivers share the given context; this list must match unregisterReceivers so
     * each registration made in onResume is released in onPause.
     */
    private void registerReceivers(Context context) {
        log.info("register receivers");
        this.downloadPauseReceiver.registerReceiver(context);
        this.downloadProgressReceiver.registerReceiver(context);
        this.downloadStartedReceiver.registerReceiver(context);
        this.downloadResultReceiver.registerReceiver(context);
        this.issueReadableReceiver.registerReceiver(context);
        this.itemPurchasedReceiver.registerReceiver(context);
        this.issueDescriptorDownloadedReceiver.registerReceiver(context);
        this.pricingUpdatedReceiver.registerReceiver(context);
    }

    /**
     * Releases the same eight receivers that registerReceivers added, using the same activity
     * context.
     */
    private void unregisterReceivers(Context context) {
        log.info("unregister receivers");
        this.downloadPauseReceiver.unregisterReceiver(context);
        this.downloadProgressReceiver.unregisterReceiver(context);
        this.downloadStartedReceiver.unregisterReceiver(context);
        this.downloadResultReceiver.unregisterReceiver(context);
        this.issueReadableReceiver.unregisterReceiver(context);
        this.itemPurchasedReceiver.unregisterReceiver(context);
        this.issueDescriptorDownloadedReceiver.unregisterReceiver(context);
        this.pricingUpdatedReceiver.unregisterReceiver(context);
    }


}
