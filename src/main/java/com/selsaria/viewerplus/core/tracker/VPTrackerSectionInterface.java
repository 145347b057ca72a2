package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;

/**
 * Implemented by screens (activities, fragments) so tracking events can name the section they
 * happened in.
 */
public interface VPTrackerSectionInterface {

    VPAppSection getSectionName();
}
