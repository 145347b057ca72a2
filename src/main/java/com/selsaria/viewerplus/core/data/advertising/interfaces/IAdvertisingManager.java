package com.selsaria.viewerplus.core.data.advertising.interfaces;

import android.graphics.Bitmap;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;

/**
 * Keeps the advertising descriptor and banner images, and picks the banner set in force. The
 * request methods answer for the current set and view space.
 */
public interface IAdvertisingManager {

    /**
     * Downloads the descriptor and any banner image whose version changed.
     */
    void fetch(AdvertisingFetchCallback advertisingFetchCallback);

    /**
     * @return the name of the banner set in force, or null while there is none
     */
    String getCurrentBannerSetName();

    /**
     * @return a new bitmap of the banner, or null when there is none or its image is still
     * downloading (AdvertisingReceiver tells when it arrives)
     */
    Bitmap requestBanner(BannerPosition position, BannerOrientation orientation);

    IAction requestBannerAction(BannerPosition position);

    /**
     * @return how many seconds the banner stays, or -1 for no limit
     */
    int requestBannerDuration(BannerPosition position);

    IBanner requestBannerData(BannerPosition position);

    void onDestroy();
}
