package com.selsaria.viewerplus.core.user;

/**
 * Told of the outcome of a registration.
 */
public interface OnSignInEventListener {

    /**
     * @param message an extra message of the server (e.g. about the coupon), may be empty
     */
    void onSignInSuccess(String message);

    void onSignInFail(String reason);
}
