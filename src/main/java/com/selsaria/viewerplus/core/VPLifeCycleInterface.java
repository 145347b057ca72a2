package com.selsaria.viewerplus.core;

/**
 * An activity that forwards its onResume and onPause to registered callbacks.
 */
public interface VPLifeCycleInterface {

    void registerForLifeCycle(VPLifeCycleCallback callback);
}
