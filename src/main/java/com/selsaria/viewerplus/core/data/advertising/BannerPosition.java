package com.selsaria.viewerplus.core.data.advertising;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Places of the app where a banner can be shown. The name is the banner's default remote file
 * name and part of its stored version key.
 */
public enum BannerPosition {
    PROMOBOX("promobox"),
    INTERSTITIAL("interstitial"),
    CATALOG_BOTTOM_T("catalog_bottom_t"),
    CATALOG_BOTTOM_S("catalog_bottom_s"),
    SPLASH_PAGE("splash_page"),
    SPONSOR_LOGO("sponsor_logo"),
    VIEWER_FOOTER_FIXED("viewer_footer_fixed"),
    VIEWER_FOOTER_EXPANDABLE("viewer_footer_expandable"),
    VIEWER_PRE_COVER("viewer_pre_cover"),
    VIEWER_SPLASH("viewer_splash"),
    SECONDEXPERIENCE_PROMOBOX("secondexperience_promobox");

    private final String mName;

    BannerPosition(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Reads a position of the advertising descriptor, by name or constant, ignoring case.
     *
     * @return the position, or null when none has that name
     */
    @JsonCreator
    public static BannerPosition fromName(String name) {
        if (name != null) {
            for (BannerPosition p : values()) {
                if (p.mName.equalsIgnoreCase(name) || p.name().equalsIgnoreCase(name)) {
                    return p;
                }
            }
        }
        return null;
    }
}
