package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The descriptor of an issue has been downloaded and unpacked.
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class IssueDescriptorDownloadedReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_DESCRIPTOR_DOWNLOADED";
    private static final String EXTRA_ISSUE_ID = "issue_id";


    public static void sendBroadcast(Context context, Long issueId) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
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
        onIssueDescriptorDownloaded((Long) intent.getSerializableExtra(EXTRA_ISSUE_ID));
    }

    public abstract void onIssueDescriptorDownloaded(Long issueId);
}
