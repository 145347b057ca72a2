/*
 * Broadcasts the id of an issue whose descriptor is ready, and passes that id to the abstract
 * callback on receipt.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * The descriptor of an issue has been downloaded and unpacked.
 */
public abstract class IssueDescriptorDownloadedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_DESCRIPTOR_DOWNLOADED";
    private static final String EXTRA_ISSUE_ID = "issue_id";

    public IssueDescriptorDownloadedReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, Long issueId) {
        Intent intent = new Intent(ACTION);
        // The Long id travels as Serializable. A null id, or an intent without the extra, reaches
        // onIssueDescriptorDownloaded as null.
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onIssueDescriptorDownloaded((Long) intent.getSerializableExtra(EXTRA_ISSUE_ID));
    }

    public abstract void onIssueDescriptorDownloaded(Long issueId);
}
