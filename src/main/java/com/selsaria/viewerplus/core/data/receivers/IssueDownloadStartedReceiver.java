/*
 * Broadcasts that an issue download has begun, with the app id, the issue id and the preview flag,
 * and unpacks all three for the abstract callback.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * The download of an issue has started.
 */
public abstract class IssueDownloadStartedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_DOWNLOAD_STARTED";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_PREVIEW = "downloading_preview";

    public IssueDownloadStartedReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, boolean downloadingPreview) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        // The preview flag tells subscribers which kind of download started, so the same issue id
        // can appear in two separate start events.
        intent.putExtra(EXTRA_PREVIEW, downloadingPreview);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing flag reads as false; a missing app id or issue id is passed on as null.
        onIssueDownloadStarted(intent.getStringExtra(EXTRA_APP_ID), (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID),
                intent.getBooleanExtra(EXTRA_PREVIEW, false));
    }

    public abstract void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview);
}
