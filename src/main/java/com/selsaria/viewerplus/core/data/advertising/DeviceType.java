package com.selsaria.viewerplus.core.data.advertising;

/**
 * Kind of device, which picks the banner images made for its screen. The suffix is sent as the
 * format parameter of the banner download and marks the stored files.
 */
public enum DeviceType {
    SMARTPHONE("smartphone"),
    TABLET("tablet");

    private final String mSuffix;

    DeviceType(String suffix) {
        this.mSuffix = suffix;
    }

    public String getSuffix() {
        return mSuffix;
    }
}
