/*
 * Broadcasts a go-to-page request carrying an app id, an issue id, a page id, a one-based position
 * and a self-generated flag, and unpacks them for onGotoPage. The shorter sendBroadcast always
 * sends the flag as false, so only callers of the six-argument form can mark a request as
 * self-generated.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * A request to show a page. Positions are one-based. Self-generated requests report a move
 * the sender has already made.
 */
public abstract class GotoPageReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.GOTO_PAGE";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_PAGE_ID = "page_id";
    private static final String EXTRA_PAGE_POSITION = "page_position";
    private static final String EXTRA_SELF_GENERATED = "self_generated";

    public GotoPageReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int pagePosition) {
        sendBroadcast(context, appId, issueId, pageId, pagePosition, false);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        // The position goes in as a primitive int. onReceive reads it with default -1, which can
        // appear only for an intent of this action built without that extra.
        intent.putExtra(EXTRA_PAGE_POSITION, pagePosition);
        intent.putExtra(EXTRA_SELF_GENERATED, selfGenerated);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The issue and page ids come back as nullable Longs through getSerializableExtra and are
        // passed on as null when absent. A missing self-generated flag reads as false.
        onGotoPage(intent.getStringExtra(EXTRA_APP_ID), (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID),
                (Long) intent.getSerializableExtra(EXTRA_PAGE_ID), intent.getIntExtra(EXTRA_PAGE_POSITION, -1),
                intent.getBooleanExtra(EXTRA_SELF_GENERATED, false));
    }

    public abstract void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated);
}
