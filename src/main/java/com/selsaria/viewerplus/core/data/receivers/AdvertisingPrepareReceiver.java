package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * Time to choose the banner set again (the current one has reached the end of its time slice).
 */
public abstract class AdvertisingPrepareReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.ADVERTISING_PREPARE";

    public AdvertisingPrepareReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context) {
        send(context, new Intent(ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onAdvertisingPrepared();
    }

    public abstract void onAdvertisingPrepared();
}
