package com.selsaria.viewerplus.core.user;

/**
 * Told when the user has logged out.
 */
public interface OnLogoutEventListener {

    void onLogout();
}
