/*
 * Carries three banner events inside the app as intents. Each static sender builds an intent with
 * one of the three actions plus that action's extras, and always posts it through
 * VPApplication.staticContext, so callers need no context of their own. A subclass instance
 * receives these intents in onReceive. It picks the abstract callback by the intent's action and
 * unpacks the extras under the same keys the senders wrote. Only the banner-downloaded action
 * carries a set name, position, orientation and result. The single-banner action carries just a
 * position, and the set-changed action carries nothing.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

/**
 * Banner events: the active banner set changed, one banner image finished downloading, or the
 * banner to show at one position changed.
 * Sent through the application context.
 */
public abstract class AdvertisingReceiver extends LocalReceiver {

    /**
     * onReceive dispatches only on these three action strings; an intent with any other action
     * falls through every branch and is ignored.
     */
    public static final String ACTION_SET_CHANGED = "com.selsaria.viewerplus.action.ADVERTISING_SET_CHANGED";
    public static final String ACTION_BANNER_DOWNLOADED = "com.selsaria.viewerplus.action.ADVERTISING_BANNER_DOWNLOADED";
    public static final String ACTION_SINGLE_BANNER_CHANGED = "com.selsaria.viewerplus.action.ADVERTISING_SINGLE_BANNER_CHANGED";

    /**
     * The senders and onReceive share these keys. Renaming one on only one side makes the callback
     * get null for that value instead of failing.
     */
    private static final String EXTRA_BANNER_SET_NAME = "banner_set_name";
    private static final String EXTRA_BANNER_POSITION = "banner_position";
    private static final String EXTRA_BANNER_ORIENTATION = "banner_orientation";
    private static final String EXTRA_DOWNLOAD_RESULT = "download_result";

    public AdvertisingReceiver() {
        // Passes all three actions to the LocalReceiver constructor, so one subclass instance
        // handles every banner event.
        super(ACTION_SET_CHANGED, ACTION_BANNER_DOWNLOADED, ACTION_SINGLE_BANNER_CHANGED);
    }

    public static void sendBroadcastSetChangedNotification() {
        send(VPApplication.staticContext, new Intent(ACTION_SET_CHANGED));
    }

    public static void sendBroadcastBannerDownloadedNotification(String bannerSetName, BannerPosition position, BannerOrientation orientation,
                                                                 DownloadResult result) {
        Intent intent = new Intent(ACTION_BANNER_DOWNLOADED);
        intent.putExtra(EXTRA_BANNER_SET_NAME, bannerSetName);
        intent.putExtra(EXTRA_BANNER_POSITION, position);
        intent.putExtra(EXTRA_BANNER_ORIENTATION, orientation);
        intent.putExtra(EXTRA_DOWNLOAD_RESULT, result);
        send(VPApplication.staticContext, intent);
    }

    public static void sendBroadcastSingleBannerChangedNotification(BannerPosition position) {
        Intent intent = new Intent(ACTION_SINGLE_BANNER_CHANGED);
        intent.putExtra(EXTRA_BANNER_POSITION, position);
        send(VPApplication.staticContext, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_SET_CHANGED.equals(action)) {
            onReceiveBannerSetChanged();
        } else if (ACTION_BANNER_DOWNLOADED.equals(action)) {
            // A missing extra reaches the callback as null, because getStringExtra and
            // getSerializableExtra return null rather than throwing. Each cast must match the type
            // put by sendBroadcastBannerDownloadedNotification, or it throws ClassCastException.
            onReceiveBannerDownloadedNotification(intent.getStringExtra(EXTRA_BANNER_SET_NAME),
                    (BannerPosition) intent.getSerializableExtra(EXTRA_BANNER_POSITION),
                    (BannerOrientation) intent.getSerializableExtra(EXTRA_BANNER_ORIENTATION),
                    (DownloadResult) intent.getSerializableExtra(EXTRA_DOWNLOAD_RESULT));
        } else if (ACTION_SINGLE_BANNER_CHANGED.equals(action)) {
            onReceiveSingleBannerChangedNotification((BannerPosition) intent.getSerializableExtra(EXTRA_BANNER_POSITION));
        }
    }

    public abstract void onReceiveBannerSetChanged();

    public abstract void onReceiveBannerDownloadedNotification(String bannerSetName, BannerPosition position, BannerOrientation orientation,
                                                               DownloadResult result);

    public abstract void onReceiveSingleBannerChangedNotification(BannerPosition position);
}
