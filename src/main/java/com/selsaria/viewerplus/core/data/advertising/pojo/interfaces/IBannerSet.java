package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.Date;
import java.util.List;

/**
 * A campaign: banners for several positions, shown together for a share of the time given by the
 * weight, within optional start and end times.
 */
public interface IBannerSet {

    String getSetName();

    int getVersion();

    int getWeight();

    /** @return the start, or null for no start limit */
    Date getStartTime();

    /** @return the end, or null for no end limit */
    Date getEndTime();

    List<IBanner> getBanners();

    /** @return the action of banners without their own, or null */
    IAction getAction();

    /** @return where the set's banners may appear, or null for everywhere */
    IViewSpace getViewSpace();
}
