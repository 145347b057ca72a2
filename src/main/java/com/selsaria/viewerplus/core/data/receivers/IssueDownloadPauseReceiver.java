/*
 * Broadcasts that an issue download is paused, with the app id, the issue id and whether the
 * preview is being downloaded, and unpacks all three for the abstract callback.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * The download of an issue is paused (waiting in the queue or pre-empted).
 */
public abstract class IssueDownloadPauseReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_DOWNLOAD_PAUSE";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    /**
     * Uses the same key text "downloading_preview" as the other download receivers in this
     * package, though each class declares its own constant.
     */
    private static final String EXTRA_PREVIEW = "downloading_preview";

    public IssueDownloadPauseReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, boolean downloadingPreview) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PREVIEW, downloadingPreview);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing preview flag reads as false, and a missing app id or issue id reaches the
        // callback as null.
        onIssueDownloadPaused(intent.getStringExtra(EXTRA_APP_ID), (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID),
                intent.getBooleanExtra(EXTRA_PREVIEW, false));
    }

    public abstract void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview);
}
