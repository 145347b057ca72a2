package com.selsaria.viewerplus.ui.fragments;

import android.app.Fragment;

import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

/**
 * Base of the screens shown inside the newsstand and index activities. The hosting activity tells
 * fragments apart by getName() and attributes tracking to getSectionName().
 */
public abstract class VPFragment extends Fragment implements VPTrackerSectionInterface {

    /**
     * A name unique to the screen: showing a fragment whose name equals the current one is skipped.
     */
    public abstract String getName();
}
