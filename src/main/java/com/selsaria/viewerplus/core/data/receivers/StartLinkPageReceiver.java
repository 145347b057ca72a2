/*
 * Announces inside the app that a page link is being followed from a given page. sendBroadcast
 * packs the app id, issue id, page id and page position into an ACTION intent and sends it through
 * the caller's context. onReceive reads them back and calls onStartLinkPage with the same four
 * values.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * A page link is being followed; carries the page the link starts from.
 */
public abstract class StartLinkPageReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.START_LINK_PAGE";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_PAGE_ID = "page_id";
    private static final String EXTRA_PAGE_POSITION = "page_position";

    public StartLinkPageReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int pagePosition) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_APP_ID, appId);
        // The Long ids go in as Serializable extras, so null ids survive the trip as null.
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        intent.putExtra(EXTRA_PAGE_POSITION, pagePosition);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing page position arrives as -1, which keeps it apart from position 0. A missing
        // id or app id arrives as null.
        onStartLinkPage(intent.getStringExtra(EXTRA_APP_ID), (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID),
                (Long) intent.getSerializableExtra(EXTRA_PAGE_ID), intent.getIntExtra(EXTRA_PAGE_POSITION, -1));
    }

    public abstract void onStartLinkPage(String appId, Long issueId, Long pageId, int pagePosition);
}
