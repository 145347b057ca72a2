package com.selsaria.commons.device;

import java.util.Locale;

/**
 * Device facts that do not need a context.
 */
public class DeviceUtils {

    /**
     * Two-letter ISO 639 code of the default locale's language, for example "it" or "en".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
