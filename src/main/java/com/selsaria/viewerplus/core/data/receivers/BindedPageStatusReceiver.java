package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A page has been put in the binder (true) or taken out of it (false).
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class BindedPageStatusReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.BINDED_PAGE_STATUS";
    private static final String EXTRA_BINDED = "binded";
    private static final String EXTRA_PAGE_ID = "page_id";


    public static void sendBroadcast(Context context, boolean binded, Long pageId) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_BINDED, binded);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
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
        onBindedPageStatusChanged(intent.getBooleanExtra(EXTRA_BINDED, false), (Long) intent.getSerializableExtra(EXTRA_PAGE_ID));
    }

    public abstract void onBindedPageStatusChanged(boolean binded, Long pageId);
}
