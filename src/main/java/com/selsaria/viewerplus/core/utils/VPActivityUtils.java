package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Activity helpers.
 */
public class VPActivityUtils {

    /**
     * True when the activity class is declared in the manifest, so an explicit intent to it can be
     * started.
     */
    public static boolean isActivityAvailable(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
