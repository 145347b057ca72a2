/*
 * Broadcasts whether the app is in the foreground or the background as an enum extra, and hands
 * that value to the abstract callback on receipt.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * The application went to the background or came back to the foreground.
 */
public abstract class ApplicationStatusReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.APPLICATION_STATUS";
    private static final String EXTRA_STATUS = "status";

    public ApplicationStatusReceiver() {
        super(ACTION);
    }

    public enum ApplicationStatus {
        FOREGROUND,
        BACKGROUND
    }

    public static void sendBroadcast(Context context, ApplicationStatus status) {
        Intent intent = new Intent(ACTION);
        // The enum goes in through the Serializable overload of putExtra, which is why onReceive
        // reads it with getSerializableExtra and a cast; a missing extra yields a null status.
        intent.putExtra(EXTRA_STATUS, status);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onApplicationStatusChanged((ApplicationStatus) intent.getSerializableExtra(EXTRA_STATUS));
    }

    public abstract void onApplicationStatusChanged(ApplicationStatus status);
}
