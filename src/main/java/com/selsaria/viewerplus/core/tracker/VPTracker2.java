/*
 * Keeps a bounded, in-memory log of usage events and saves it to SharedPreferences. Each track
 * method builds a VPTrackerEvent2 through event or issueEvent, chains parameters onto it with put,
 * and hands it to track. track appends the event and drops the oldest entries past MAX_EVENTS.
 * persistState writes a JSON snapshot of the list, and the constructor reads it back through
 * restoreState, so a new instance starts with the events saved by the last persistState call. The
 * list is the only shared state, and every access to it is guarded by its own monitor.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Records every tracked event in memory, newest last, keeping at most MAX_EVENTS. persistState
 * saves the list to SharedPreferences and the next instance reloads it, so the recorded session
 * survives the process being killed.
 */
public class VPTracker2 implements VPTrackerInterface2 {

    private static final Logger log = LoggerFactory.getLogger(VPTracker2.class);

    private static final String PREFS_NAME = "vp_tracker2";
    private static final String PREF_EVENTS = "events";
    /**
     * Cap on the in-memory list. Once track pushes the size above it, the oldest events are
     * dropped first: adding a 501st event removes the one added earliest and leaves 500.
     */
    private static final int MAX_EVENTS = 500;

    private final SharedPreferences mPrefs;
    /**
     * Holds the oldest event first and the newest last, so removeFirst in track always drops the
     * oldest. The list is also the lock object for every read and write of it.
     */
    private final LinkedList<VPTrackerEvent2> mEvents = new LinkedList<VPTrackerEvent2>();

    public VPTracker2(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs before the instance is handed out, so events tracked later are appended after the
        // restored ones.
        restoreState();
    }

    // region Storage

    private void track(VPTrackerEvent2 event) {
        log.debug("track " + event);
        // The lock makes the add and the trimming one step, so persistState never serializes a
        // list that is over the cap or half trimmed.
        synchronized (mEvents) {
            mEvents.add(event);
            // Loops until the size is at most MAX_EVENTS, so the cap holds even if the list was
            // already over it before this call.
            while (mEvents.size() > MAX_EVENTS) {
                mEvents.removeFirst();
            }
        }
    }

    private static VPTrackerEvent2 event(String name, VPAppSection section, EventState state) {
        return new VPTrackerEvent2(name, section, state);
    }

    /**
     * Same as event, plus issueId and issueCode taken from the issue when one is given; a null
     * issue gives an event with neither parameter. Because put drops null values, an issue whose
     * code is null yields only issueId.
     */
    private static VPTrackerEvent2 issueEvent(String name, VPAppSection section, ICatalogItem issue, EventState state) {
        VPTrackerEvent2 event = new VPTrackerEvent2(name, section, state);
        if (issue != null) {
            event.put("issueId", issue.getId()).put("issueCode", issue.getIssueCode());
        }
        return event;
    }

    @Override
    public void persistState() {
        // Events are serialized into a fresh array under the lock, and the string is written only
        // after the lock is released.
        JSONArray array = new JSONArray();
        try {
            synchronized (mEvents) {
                for (VPTrackerEvent2 event : mEvents) {
                    array.put(event.toJson());
                }
            }
        } catch (JSONException e) {
            // If any event fails to serialize, nothing is written, and the value saved by the
            // previous call stays in place.
            log.error("persistState: cannot serialize events", e);
            return;
        }
        // The in-memory list is not cleared after saving, so each later call saves these events
        // again together with newer ones, up to MAX_EVENTS.
        mPrefs.edit().putString(PREF_EVENTS, array.toString()).apply();
        log.debug("persistState: " + array.length() + " events saved");
    }

    private void restoreState() {
        // When nothing has been saved yet, the list starts empty.
        String saved = mPrefs.getString(PREF_EVENTS, null);
        if (saved == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(saved);
            synchronized (mEvents) {
                for (int i = 0; i < array.length(); i++) {
                    // fromJson restores each event with its original timestamp, not the time of
                    // loading.
                    mEvents.add(VPTrackerEvent2.fromJson(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // On a parse error, the events read before the bad entry stay in the list and the rest
            // are lost. The saved string is not removed here, so it stays until the next
            // persistState overwrites it.
            log.error("restoreState: discarding unreadable events", e);
        } catch (IllegalArgumentException e) {
            // fromJson throws this when a saved section or state name is no longer an enum
            // constant, for example after a constant is renamed.
            log.error("restoreState: discarding unreadable events", e);
        }
    }

    // endregion

    // region Application

    @Override
    public void trackAppOpen() {
        // Application-level events carry no section (null), which toJson leaves out of the saved
        // JSON.
        track(event("app_open", null, EventState.PUNCTUAL));
    }

    @Override
    public void trackAppForeground(EventState state) {
        track(event("app_foreground", null, state));
    }

    @Override
    public void trackAppBackground() {
        track(event("app_background", null, EventState.PUNCTUAL));
    }

    @Override
    public void trackPushOpenApp() {
        track(event("push_open_app", null, EventState.PUNCTUAL));
    }

    // endregion

    // region Sections and navigation

    @Override
    public void trackAppSectionOpen(VPAppSection section) {
        track(event("section_open", section, EventState.PUNCTUAL));
    }

    @Override
    public void trackAppSectionOpen(VPAppSection section, ICatalogItem issue) {
        track(issueEvent("section_open", section, issue, EventState.PUNCTUAL));
    }

    @Override
    public void trackTrayOpen(VPAppSection section, EventState state) {
        track(event("tray_open", section, state));
    }

    @Override
    public void trackTrayItemInteraction(VPAppSection section, String itemIdentifier) {
        // itemIdentifier is stored as given; a null identifier yields an event without an item
        // parameter.
        track(event("tray_item", section, EventState.PUNCTUAL).put("item", itemIdentifier));
    }

    @Override
    public void trackNewsstandPanelSelection(ICatalogKey catalogKey) {
        // The catalog key is stored through String.valueOf, so the recorded value is whatever its
        // toString returns.
        track(event("newsstand_panel_selection", VPAppSection.ISSUE_CATALOG, EventState.PUNCTUAL).put("panel", catalogKey));
    }

    @Override
    public void trackNewsstandPanelIssueSelection(ICatalogItem issue) {
        track(issueEvent("newsstand_panel_issue_selection", VPAppSection.ISSUE_CATALOG, issue, EventState.PUNCTUAL));
    }

    @Override
    public void trackCatalogUpdate(VPAppSection section, VPTrackerEvent2.VPTrackerEventResult result, EventState state) {
        // Result and every other enum parameter are stored under the constant name, e.g. SUCCESS.
        // A null result, as for START events, leaves the result key out.
        track(event("catalog_update", section, state).put("result", result));
    }

    @Override
    public void trackUserRegistration() {
        track(event("user_registration", null, EventState.PUNCTUAL));
    }

    // endregion

    // region Issues

    @Override
    public void trackIssueBaseDownload(VPAppSection section, ICatalogItem issue, VPTrackerEvent2.VPTrackerEventResult result, EventState state) {
        track(issueEvent("issue_download", section, issue, state).put("result", result));
    }

    @Override
    public void trackIssuePageDownload(ICatalogItem issue, IPage page, VPTrackerEvent2.VPTrackerEventResult result, EventState state) {
        // Unlike the viewer methods below, a null page is accepted here, and pageId is then
        // omitted. This event has no section.
        track(issueEvent("issue_page_download", null, issue, state).put("pageId", page != null ? page.getId() : null)
                .put("result", result));
    }

    @Override
    public void trackIssueDeletion(VPAppSection section, ICatalogItem issue) {
        track(issueEvent("issue_deletion", section, issue, EventState.PUNCTUAL));
    }

    @Override
    public void trackPurchaseIssue(VPAppSection section, String transactionId, String sku, ICatalogItem issue, float price,
                                   String currencyCode, VPTrackerEvent2.VPTrackerStore store, VPTrackerEvent2.VPTrackerEventResult result) {
        // price goes through String.valueOf, so 4.99f is recorded as the string 4.99. store and
        // result are recorded by constant name.
        track(issueEvent("purchase_issue", section, issue, EventState.PUNCTUAL).put("transactionId", transactionId)
                .put("sku", sku).put("price", price).put("currency", currencyCode).put("store", store).put("result", result));
    }

    @Override
    public void trackPurchaseSubscription(VPAppSection section, String transactionId, String sku, float price,
                                          String currencyCode, VPTrackerEvent2.VPTrackerStore store, VPTrackerEvent2.VPTrackerEventResult result) {
        track(event("purchase_subscription", section, EventState.PUNCTUAL).put("transactionId", transactionId)
                .put("sku", sku).put("price", price).put("currency", currencyCode).put("store", store).put("result", result));
    }

    // endregion

    // region Viewer

    @Override
    public void trackIssueView(VPAppSection section, ICatalogItem issue, String sessionId, EventState state) {
        track(issueEvent("issue_view", section, issue, state).put("session", sessionId));
    }

    @Override
    public void trackReaderView(VPAppSection section, ICatalogItem issue, List<IPage> pages, EventState state) {
        // pages and each page in it must be non-null, since getId is called on every one. The ids
        // end up in a single parameter, in the list's string form such as [a, b].
        List<Object> pageIds = new ArrayList<Object>();
        for (IPage page : pages) {
            pageIds.add(page.getId());
        }
        track(issueEvent("reader_view", section, issue, state).put("pages", pageIds));
    }

    @Override
    public void trackPageView(VPAppSection section, ICatalogItem issue, IPage page, EventState state) {
        // page must be non-null here, unlike in trackIssuePageDownload.
        track(issueEvent("page_view", section, issue, state).put("pageId", page.getId()));
    }

    @Override
    public void trackDeviceRotation(VPAppSection section, ICatalogItem issue) {
        track(issueEvent("device_rotation", section, issue, EventState.PUNCTUAL));
    }

    @Override
    public void trackViewerToolInteraction(ICatalogItem issue, ViewerTool tool) {
        // Tool events are always recorded in the VIEWER section, whatever screen reports them;
        // tool is stored by name.
        track(issueEvent("viewer_tool", VPAppSection.VIEWER, issue, EventState.PUNCTUAL).put("tool", tool));
    }

    @Override
    public void trackPageBookmark(ICatalogItem issue, IPage page, boolean added) {
        // added is stored as the string true or false.
        track(issueEvent("page_bookmark", VPAppSection.VIEWER, issue, EventState.PUNCTUAL).put("pageId", page.getId())
                .put("added", added));
    }

    @Override
    public void trackPageBind(ICatalogItem issue, IPage page, boolean added) {
        track(issueEvent("page_bind", VPAppSection.VIEWER, issue, EventState.PUNCTUAL).put("pageId", page.getId())
                .put("added", added));
    }

    @Override
    public void trackPageNote(ICatalogItem issue, IPage page) {
        track(issueEvent("page_note", VPAppSection.VIEWER, issue, EventState.PUNCTUAL).put("pageId", page.getId()));
    }

    @Override
    public void trackPageMarkerSession(ICatalogItem issue, IPage page, EventState state) {
        track(issueEvent("page_marker", VPAppSection.VIEWER, issue, state).put("pageId", page.getId()));
    }

    @Override
    public void trackExtraContentView(ICatalogItem issue, IExtra extra, EventState state) {
        // extra must be non-null. Its title and type go into separate parameters, and a null title
        // or type is left out.
        track(issueEvent("extra_view", VPAppSection.VIEWER, issue, state).put("extra", extra.getTitle())
                .put("type", extra.getExtraType()));
    }

    @Override
    public void trackArticleTextView(ICatalogItem issue, IArticle article, EventState state) {
        // article may be null, in which case only the issue identifies the event.
        track(issueEvent("article_text_view", VPAppSection.VIEWER_RICH_TEXT, issue, state)
                .put("articleId", article != null ? article.getId() : null));
    }

    // endregion

    // region Advertising

    @Override
    public void trackBannerView(VPAppSection section, String bannerSet, String bannerName, VPTrackerEvent2.VPTrackerBannerType type) {
        // The banner type is stored by name; a null set or banner name is left out.
        track(event("banner_view", section, EventState.PUNCTUAL).put("set", bannerSet).put("banner", bannerName)
                .put("type", type));
    }

    @Override
    public void trackBannerAction(VPAppSection section, String bannerSet, String bannerName, VPTrackerEvent2.VPTrackerBannerType type,
                                  VPTrackerEvent2.VPTrackerBannerAction action, String target) {
        // target is recorded next to the action; a null target is left out.
        track(event("banner_action", section, EventState.PUNCTUAL).put("set", bannerSet).put("banner", bannerName)
                .put("type", type).put("action", action).put("target", target));
    }

    // endregion
}
