package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Progress of an issue download, in percent.
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class IssueDownloadProgressReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_DOWNLOAD_PROGRESS";
    private static final String EXTRA_PROGRESS = "progress";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_PREVIEW = "downloading_preview";


    public static void sendBroadcast(Context context, int progress, String appId, Long issueId, boolean downloadingPreview) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PREVIEW, downloadingPreview);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void registerReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onIssueDownloadProgress(intent.getIntExtra(EXTRA_PROGRESS, 0), intent.getStringExtra(EXTRA_APP_ID),
                (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID), intent.getBooleanExtra(EXTRA_PREVIEW, false));
    }

    public abstract void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview);
}
