package com.selsaria.viewerplus.core.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;

/**
 * Actions started from configured items (panels, banners).
 */
public class VPActionsUtils {

    private static final Logger log = LoggerFactory.getLogger(VPActionsUtils.class);

    /**
     * Opens the store page of an app, in the store this build is made for. When no store app can
     * handle the link, the Google Play web page is opened instead.
     */
    public static void actionStoreLink(Context context, String packageName) {
        log.debug("actionStoreLink: " + packageName);
        VPConfiguration.Store store = VPApplication.getInstance().getVPConfiguration().getStore();

        String storeUri;
        switch (store) {
            case AMAZON:
                storeUri = "amzn://apps/android?p=" + packageName;
                break;
            case SAMSUNG:
                storeUri = "samsungapps://ProductDetail/" + packageName;
                break;
            default:
                storeUri = "market://details?id=" + packageName;
                break;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log.warn("no store app for " + storeUri + ", opening the web page");
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }
}
