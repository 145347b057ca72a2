package com.selsaria.viewerplus.core.utils;

/**
 * String helpers.
 */
public class VPStringUtilities {

    /**
     * True when the string is not null and, without leading and trailing blanks, has at least
     * minLength characters.
     */
    public static boolean checkString(String string, int minLength) {
        return string != null && string.trim().length() >= minLength;
    }
}
