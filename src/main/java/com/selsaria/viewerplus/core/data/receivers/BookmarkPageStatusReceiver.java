/*
 * Broadcasts that a page was bookmarked or unbookmarked, together with the page id, and unpacks
 * both for the abstract callback.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * A page has been bookmarked (true) or its bookmark removed (false).
 */
public abstract class BookmarkPageStatusReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.BOOKMARK_PAGE_STATUS";
    private static final String EXTRA_BOOKMARKED = "bookmarked";
    private static final String EXTRA_PAGE_ID = "page_id";

    public BookmarkPageStatusReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, boolean bookmarked, Long pageId) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_BOOKMARKED, bookmarked);
        // The Long id is stored through the Serializable overload of putExtra, which is why
        // onReceive reads it back with getSerializableExtra and a cast.
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing flag reads as false, meaning a removed bookmark. A missing page id reaches the
        // callback as null.
        onBookmarkPageStatusChanged(intent.getBooleanExtra(EXTRA_BOOKMARKED, false), (Long) intent.getSerializableExtra(EXTRA_PAGE_ID));
    }

    public abstract void onBookmarkPageStatusChanged(boolean bookmarked, Long pageId);
}
