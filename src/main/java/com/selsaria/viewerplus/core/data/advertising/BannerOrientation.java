package com.selsaria.viewerplus.core.data.advertising;

/**
 * Orientation a banner image was made for; each banner has one image per orientation. The name
 * is sent as the orientation parameter of the banner download.
 */
public enum BannerOrientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    UNSPECIFIED("unspecified");

    private final String mName;

    BannerOrientation(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }
}
