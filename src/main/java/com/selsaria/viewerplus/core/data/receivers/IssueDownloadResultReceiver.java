/*
 * Broadcasts the end of an issue download or delete with its result, along with the app id, the
 * issue id and the preview flag, and unpacks them for the abstract callback.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;

/**
 * The end of an issue download (or of a delete), with its result.
 */
public abstract class IssueDownloadResultReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_DOWNLOAD_RESULT";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_RESULT = "result";
    private static final String EXTRA_PREVIEW = "downloading_preview";

    public IssueDownloadResultReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, IssueDownloadService.IssueDownloadResult result,
                                     boolean downloadingPreview) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        // The result is read back with getSerializableExtra and cast to
        // IssueDownloadService.IssueDownloadResult, so it must be put in as that type; a null
        // result reaches the callback as null.
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_PREVIEW, downloadingPreview);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The ids and the result arrive as null when their extras are absent, and the preview flag
        // as false, so subclasses must handle a null result before switching on it.
        onIssueDownloadResult(intent.getStringExtra(EXTRA_APP_ID), (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID),
                (IssueDownloadService.IssueDownloadResult) intent.getSerializableExtra(EXTRA_RESULT),
                intent.getBooleanExtra(EXTRA_PREVIEW, false));
    }

    public abstract void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result,
                                               boolean downloadingPreview);
}
