package com.valnovex.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/**
 * Push stand-in: delivers a push message to the app as the GCM client does, by starting the app's
 * GCMIntentService (the package name + ".GCMIntentService") with a RECEIVE intent whose extras
 * hold the message data. {@link AppHost#idle()} then creates and starts the service.
 */
public final class GcmPush {

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GcmPush() {
    }

    /** Sends a message with the given data pairs (key, value, key, value...). */
    public static void send(String... data) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(RECEIVE);
        intent.setClassName(app, app.getPackageName() + ".GCMIntentService");
        for (int i = 0; i + 1 < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        app.startService(intent);
    }
}
