/*
 * Declares the usage events the app reports: application lifecycle, sections and navigation, issue
 * downloads and purchases, reading in the viewer, and banner ads. Callers pass the section and the
 * app objects concerned (issue, page, article, extra), and an implementation decides how to record
 * them. VPTracker2 records each call as a named VPTrackerEvent2. persistState is the one method
 * that records no event.
 */
package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

/**
 * Usage tracking of the app. Events with a duration are sent twice, with EventState START and END;
 * the others are PUNCTUAL. A null result means the outcome is not known yet (START events).
 */
public interface VPTrackerInterface2 {

    /**
     * VPTracker2 saves these constants by name in its stored events. Renaming one makes the saved
     * events that use it unreadable on the next restore.
     */
    enum EventState {
        START,
        END,
        PUNCTUAL
    }

    /**
     * Tells trackViewerToolInteraction which viewer tool was used; VPTracker2 stores the constant
     * name.
     */
    enum ViewerTool {
        HOME,
        HELP,
        INDEX,
        MOSAIC,
        SEARCH,
        SLIDER,
        RICHTEXT,
        BOOKMARK,
        BINDER,
        TEXTOVERLAY,
        SHARE,
        NOTE,
        VOCALNOTE,
        SCREENCAPTURE,
        MARKER,
        PEN
    }

    // region Application

    void trackAppOpen();

    /**
     * Takes a state, so a foreground period can be reported as START and END, while trackAppOpen
     * and trackAppBackground record PUNCTUAL events.
     */
    void trackAppForeground(EventState state);

    void trackAppBackground();

    void trackPushOpenApp();

    /**
     * Saves the events not yet delivered, so they survive the process being killed.
     */
    void persistState();

    // endregion

    // region Sections and navigation

    void trackAppSectionOpen(VPAppSection section);

    /**
     * VPTracker2 records this under the same event name as the one-argument form, plus the
     * identifiers of the issue.
     */
    void trackAppSectionOpen(VPAppSection section, ICatalogItem issue);

    void trackTrayOpen(VPAppSection section, EventState state);

    void trackTrayItemInteraction(VPAppSection section, String itemIdentifier);

    void trackNewsstandPanelSelection(ICatalogKey catalogKey);

    void trackNewsstandPanelIssueSelection(ICatalogItem issue);

    void trackCatalogUpdate(VPAppSection section, VPTrackerEvent2.VPTrackerEventResult result, EventState state);

    void trackUserRegistration();

    // endregion

    // region Issues

    void trackIssueBaseDownload(VPAppSection section, ICatalogItem issue, VPTrackerEvent2.VPTrackerEventResult result, EventState state);

    /**
     * Takes no section. In VPTracker2 a null page is allowed and just omits its id.
     */
    void trackIssuePageDownload(ICatalogItem issue, IPage page, VPTrackerEvent2.VPTrackerEventResult result, EventState state);

    void trackIssueDeletion(VPAppSection section, ICatalogItem issue);

    /**
     * price and currencyCode are separate arguments; VPTracker2 records both as given.
     */
    void trackPurchaseIssue(VPAppSection section, String transactionId, String sku, ICatalogItem issue, float price,
                            String currencyCode, VPTrackerEvent2.VPTrackerStore store, VPTrackerEvent2.VPTrackerEventResult result);

    void trackPurchaseSubscription(VPAppSection section, String transactionId, String sku, float price,
                                   String currencyCode, VPTrackerEvent2.VPTrackerStore store, VPTrackerEvent2.VPTrackerEventResult result);

    // endregion

    // region Viewer

    void trackIssueView(VPAppSection section, ICatalogItem issue, String sessionId, EventState state);

    /**
     * pages lists the pages shown together; VPTracker2 requires the list and every page in it to
     * be non-null.
     */
    void trackReaderView(VPAppSection section, ICatalogItem issue, List<IPage> pages, EventState state);

    void trackPageView(VPAppSection section, ICatalogItem issue, IPage page, EventState state);

    void trackDeviceRotation(VPAppSection section, ICatalogItem issue);

    void trackViewerToolInteraction(ICatalogItem issue, ViewerTool tool);

    /**
     * VPTracker2 records added as true or false next to the page id.
     */
    void trackPageBookmark(ICatalogItem issue, IPage page, boolean added);

    void trackPageBind(ICatalogItem issue, IPage page, boolean added);

    void trackPageNote(ICatalogItem issue, IPage page);

    void trackPageMarkerSession(ICatalogItem issue, IPage page, EventState state);

    void trackExtraContentView(ICatalogItem issue, IExtra extra, EventState state);

    /**
     * article may be null in VPTracker2, which then records no article id.
     */
    void trackArticleTextView(ICatalogItem issue, IArticle article, EventState state);

    // endregion

    // region Advertising

    void trackBannerView(VPAppSection section, String bannerSet, String bannerName, VPTrackerEvent2.VPTrackerBannerType type);

    void trackBannerAction(VPAppSection section, String bannerSet, String bannerName, VPTrackerEvent2.VPTrackerBannerType type,
                           VPTrackerEvent2.VPTrackerBannerAction action, String target);

    // endregion
}
