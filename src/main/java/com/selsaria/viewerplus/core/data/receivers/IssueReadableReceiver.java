/*
 * Carries the "issue has become readable" event inside the app. sendBroadcast packs the app id,
 * issue id and preview flag into an ACTION intent and sends it through the application context.
 * onReceive unpacks the intent and passes the values to the subclass's onIssueReadable.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * An issue being downloaded has become readable.
 */
public abstract class IssueReadableReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ISSUE_READABLE";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_PREVIEW = "preview";

    public IssueReadableReceiver() {
        super(ACTION);
    }

    /**
     * Sent through the application context.
     */
    public static void sendBroadcast(String appId, Long issueId, boolean preview) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_APP_ID, appId);
        // The issue id is a boxed Long, so Java picks the Serializable overload of putExtra and a
        // null id stays null. This is why onReceive reads it back with getSerializableExtra and a
        // cast.
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PREVIEW, preview);
        send(VPApplication.staticContext, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the preview extra is missing it is read as false. A missing app id or issue id
        // arrives as null.
        onIssueReadable(intent.getStringExtra(EXTRA_APP_ID), (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID),
                intent.getBooleanExtra(EXTRA_PREVIEW, false));
    }

    public abstract void onIssueReadable(String appId, Long issueId, boolean preview);
}
