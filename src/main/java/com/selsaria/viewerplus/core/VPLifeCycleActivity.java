package com.selsaria.viewerplus.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that forwards onResume and onPause to the views registered with it (banners, tray
 * items). Callbacks stay registered for the life of the activity.
 */
public class VPLifeCycleActivity extends Activity implements VPLifeCycleInterface {

    private final List<VPLifeCycleCallback> mLifeCycleCallbacks = new ArrayList<VPLifeCycleCallback>();

    @Override
    public void registerForLifeCycle(VPLifeCycleCallback callback) {
        if (!mLifeCycleCallbacks.contains(callback)) {
            mLifeCycleCallbacks.add(callback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (VPLifeCycleCallback callback : new ArrayList<VPLifeCycleCallback>(mLifeCycleCallbacks)) {
            callback.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (VPLifeCycleCallback callback : new ArrayList<VPLifeCycleCallback>(mLifeCycleCallbacks)) {
            callback.onPause();
        }
        super.onPause();
    }
}
