package com.selsaria.viewerplus.core;

/**
 * Receives the pause and resume of the activity it registered with.
 */
public interface VPLifeCycleCallback {

    void onPause();

    void onResume();
}
