/*
 * Broadcasts a view-space change carrying a magazine id, an issue code and the shown page
 * positions flattened into one string. The three-argument sendBroadcast sends null positions.
 * onReceive passes all three strings unchanged to the abstract callback, so subclasses must split
 * the positions themselves.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * The content on screen has changed, so banners bound to a view space may change. Page
 * positions travel joined with ";" (e.g. "3;4"), or null when no page is shown.
 */
public abstract class AdvertisingViewSpaceChangedReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ADVERTISING_VIEW_SPACE_CHANGED";
    private static final String EXTRA_MAGAZINE_ID = "magazine_id";
    private static final String EXTRA_ISSUE_CODE = "issue_code";
    private static final String EXTRA_PAGE_POSITION = "page_position";

    public AdvertisingViewSpaceChangedReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, String magazineId, String issueCode) {
        sendBroadcast(context, magazineId, issueCode, null);
    }

    public static void sendBroadcast(Context context, String magazineId, String issueCode, Integer[] pagePositions) {
        // Stays null for a null or empty array, so the receiver cannot tell "no pages" from a
        // missing extra. For {3, 4} the loop writes "3", then ";4", giving "3;4". A single {7}
        // gives "7" with no separator, since a separator is added only once the builder already
        // holds text.
        String pagePosition = null;
        if (pagePositions != null && pagePositions.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Integer position : pagePositions) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(position);
            }
            pagePosition = sb.toString();
        }
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_MAGAZINE_ID, magazineId);
        intent.putExtra(EXTRA_ISSUE_CODE, issueCode);
        intent.putExtra(EXTRA_PAGE_POSITION, pagePosition);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onAdvertisingViewSpaceChanged(intent.getStringExtra(EXTRA_MAGAZINE_ID), intent.getStringExtra(EXTRA_ISSUE_CODE),
                intent.getStringExtra(EXTRA_PAGE_POSITION));
    }

    public abstract void onAdvertisingViewSpaceChanged(String magazineId, String issueCode, String pagePosition);
}
