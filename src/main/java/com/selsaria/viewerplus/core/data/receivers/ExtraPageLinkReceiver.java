/*
 * Broadcasts a bare action with no extras and, on receipt, calls the no-argument abstract
 * onReceive.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * A page link of an extra has been followed.
 */
public abstract class ExtraPageLinkReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.EXTRA_PAGE_LINK";

    public ExtraPageLinkReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context) {
        send(context, new Intent(ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegates to the abstract overload, dropping the incoming context and intent because the
        // event carries no data.
        onReceive();
    }

    public abstract void onReceive();
}
