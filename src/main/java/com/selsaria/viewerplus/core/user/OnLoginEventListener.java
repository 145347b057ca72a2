package com.selsaria.viewerplus.core.user;

/**
 * Told of the outcome of each login, the automatic one at start included.
 */
public interface OnLoginEventListener {

    void onLoginSuccess();

    /**
     * @param errorMessage   text to show the user
     * @param responseStatus the server's status, or null when there was no answer
     */
    void onLoginFail(String errorMessage, VPUserManager.WebServiceStatusCodeResponse responseStatus);
}
