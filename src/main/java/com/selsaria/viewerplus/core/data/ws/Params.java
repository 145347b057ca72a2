/*
 * String keys naming request parameters for receipts, purchase items, the app, the device and
 * authentication.
 */
package com.selsaria.viewerplus.core.data.ws;

public final class Params {
    public static final String RECEIPTS = "receipts";

    public static final String TYPE = "type";
    public static final String STORE = "store";
    public static final String SKU = "sku";

    public static final String APP_NAME = "app_name";
    public static final String APP_VERSION = "app_version";
    public static final String PLATFORM = "platform";

    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_MODEL = "device_model";

    public static final String AUTH_ID = "auth_id";
}
