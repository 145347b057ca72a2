/*
 * Base class for in-app event receivers. Each subclass passes its action to the constructor.
 * registerReceiver builds an IntentFilter from those actions and registers this instance with
 * LocalBroadcastManager. send delivers an intent only to receivers registered in this process
 * whose filter matches. unregisterReceiver removes the same instance again.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A receiver of the given actions, sent and received in-app through LocalBroadcastManager;
 * arguments travel as intent extras.
 */
public abstract class LocalReceiver extends BroadcastReceiver {

    private final String[] actions;

    /**
     * The constructor is package-private, so only classes in this package can call it as a super
     * constructor.
     */
    LocalReceiver(String... actions) {
        this.actions = actions;
    }

    static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
