package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import com.selsaria.viewerplus.core.data.advertising.BannerPosition;

/**
 * One banner of a banner set, for one position.
 */
public interface IBanner {

    BannerPosition getPosition();

    String getFileName();

    /**
     * A higher version than the stored one makes the images download again.
     */
    int getVersion();

    /**
     * @return seconds the banner stays visible, -1 for no limit
     */
    int getDuration();

    /**
     * @return where the banner may appear, or null for everywhere its set may
     */
    IViewSpace getViewSpace();

    /**
     * @return the banner's own action, or null for the set's action
     */
    IAction getAction();

    IBannerDefinition getDefinition();
}
