package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The application went to the background or came back to the foreground.
 * Sent and received in-app through LocalBroadcastManager; arguments travel as intent extras.
 */
public abstract class ApplicationStatusReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.APPLICATION_STATUS";
    private static final String EXTRA_STATUS = "status";


    public enum ApplicationStatus {
        FOREGROUND,
        BACKGROUND
    }

    public static void sendBroadcast(Context context, ApplicationStatus status) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_STATUS, status);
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
        onApplicationStatusChanged((ApplicationStatus) intent.getSerializableExtra(EXTRA_STATUS));
    }

    public abstract void onApplicationStatusChanged(ApplicationStatus status);
}
