/*
 * Reports one stored page of a progressive download. The sender copies the page's issue id, page
 * id and position plus the page counts and percent into an intent, and posts it through
 * VPApplication.staticContext so it needs no caller context. onReceive unpacks these values and,
 * unlike the other receivers here, turns missing or null ids into 0 so the callback takes
 * primitive longs.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

/**
 * One page of a progressive download has been stored.
 */
public abstract class IssuePageDownloadedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_PAGE_DOWNLOADED";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_PAGE_ID = "page_id";
    private static final String EXTRA_PAGE_NUMBER = "page_number";
    private static final String EXTRA_DOWNLOADED_PAGES = "downloaded_pages";
    private static final String EXTRA_NUM_PAGES = "num_pages";
    private static final String EXTRA_PROGRESS = "progress";

    public IssuePageDownloadedReceiver() {
        super(ACTION);
    }

    /**
     * Sent through the application context.
     *
     * @param page the stored page; its position is the page number
     * @param progress downloaded pages in percent of numPages
     */
    public static void sendPageDownloadedNotification(IPage page, int downloadedPages, int numPages, int progress) {
        Intent intent = new Intent(ACTION);
        // onReceive reads both ids with getSerializableExtra and a Long cast.
        intent.putExtra(EXTRA_ISSUE_ID, page.getIssueId());
        intent.putExtra(EXTRA_PAGE_ID, page.getId());
        intent.putExtra(EXTRA_PAGE_NUMBER, page.getPosition());
        intent.putExtra(EXTRA_DOWNLOADED_PAGES, downloadedPages);
        intent.putExtra(EXTRA_NUM_PAGES, numPages);
        // The percent is sent as given. Following the javadoc, 5 of 20 pages stored would arrive
        // as downloadedPages 5, numPages 20 and progress 25.
        intent.putExtra(EXTRA_PROGRESS, progress);
        send(VPApplication.staticContext, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Long issueId = (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID);
        Long pageId = (Long) intent.getSerializableExtra(EXTRA_PAGE_ID);
        // A null or missing id becomes 0 before unboxing, so converting a Long to long cannot
        // throw NullPointerException here. The int fields default to 0 when absent, so a 0 page
        // number means the extra was missing.
        onIssuePageDownloaded(issueId != null ? issueId : 0, pageId != null ? pageId : 0, intent.getIntExtra(EXTRA_PAGE_NUMBER, 0),
                intent.getIntExtra(EXTRA_DOWNLOADED_PAGES, 0), intent.getIntExtra(EXTRA_NUM_PAGES, 0), intent.getIntExtra(EXTRA_PROGRESS, 0));
    }

    public abstract void onIssuePageDownloaded(long issueId, long pageId, int pageNumber, int downloadedPages, int numPages, int progress);
}
