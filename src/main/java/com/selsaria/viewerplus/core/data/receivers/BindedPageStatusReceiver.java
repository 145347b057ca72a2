/*
 * Broadcasts that a page was put in or taken out of the binder, together with the page id, and
 * unpacks both for the abstract callback.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * A page has been put in the binder (true) or taken out of it (false).
 */
public abstract class BindedPageStatusReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.BINDED_PAGE_STATUS";
    private static final String EXTRA_BINDED = "binded";
    private static final String EXTRA_PAGE_ID = "page_id";

    public BindedPageStatusReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, boolean binded, Long pageId) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_BINDED, binded);
        // There is no Long overload of putExtra, so the id travels as Serializable and is read
        // back with getSerializableExtra; a null id arrives as null.
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag defaults to false, so an intent lacking it reads as a removal from the binder.
        onBindedPageStatusChanged(intent.getBooleanExtra(EXTRA_BINDED, false), (Long) intent.getSerializableExtra(EXTRA_PAGE_ID));
    }

    public abstract void onBindedPageStatusChanged(boolean binded, Long pageId);
}
