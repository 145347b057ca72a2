// Stand-in for the base service of the Google Cloud Messaging client (com.google.android.gcm),
// which is not served. Only what VPGCMBaseIntentService uses.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Service that receives push intents, one at a time on a worker thread, and hands each message to
 * {@link #onMessage(Context, Intent)}.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(getApplicationContext(), intent);
        }
    }

    /**
     * Called on the worker thread for each push message; the payload is in the intent extras.
     */
    protected abstract void onMessage(Context context, Intent intent);
}
