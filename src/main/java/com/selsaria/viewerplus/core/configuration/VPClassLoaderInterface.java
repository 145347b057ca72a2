/*
 * Declares one lookup for each replaceable screen, each fragment and the issue download service,
 * each returning the Class to start or instantiate; VPClassLoader answers every lookup from
 * manifest meta-data with a built-in default.
 */
package com.selsaria.viewerplus.core.configuration;

public interface VPClassLoaderInterface {

    Class<?> getSplashScreenActivityClass();
    Class<?> getNewsstandActivityClass();
    Class<?> getReaderActivityClass();
    Class<?> getRichTextActivityClass();
    Class<?> getIssueSummaryActivityClass();
    Class<?> getSettingsActivityClass();
    Class<?> getLoginActivityClass();
    Class<?> getUserAccountActivityClass();
    Class<?> getSubscriptionActivityClass();

    Class<?> getNewsstandFragmentClass();
    Class<?> getSettingsFragmentClass();
    Class<?> getLoginFragmentClass();
    Class<?> getSignInFragmentClass();
    Class<?> getRecoverPasswordFragmentClass();

    Class<?> getIssueDownloadServiceClass();
}
