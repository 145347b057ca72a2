/*
 * Decides which concrete activity, fragment or service class the app uses for each replaceable
 * screen. It reads a fully qualified class name from the application's manifest meta-data and
 * falls back to a built-in class. init creates one shared instance that keeps the first Context it
 * receives. Each public getter pairs one meta-data key with its default and delegates to getClass,
 * which queries the package manager on every call without caching. A missing key, an absent
 * meta-data bundle or an unloadable name all yield the default class.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.FragmentNewsstand;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.richtext.RichTextActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginFragment;
import com.selsaria.viewerplus.application.settings.user.VPRecoverPasswordFragment;
import com.selsaria.viewerplus.application.settings.user.VPSignInFragment;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivity;
import com.selsaria.viewerplus.application.settings.user.VPUserAccountActivity;
import com.selsaria.viewerplus.application.viewer.ReaderActivityExtended;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

public class VPClassLoader implements VPClassLoaderInterface {

    private static Logger log = LoggerFactory.getLogger(VPClassLoader.class);
    /**
     * Set once by init and never cleared; later init calls return it and ignore their Context.
     */
    private static VPClassLoader mInstance = null;

    /**
     * Meta-data names looked up in the manifest's application-level meta-data; each value must be
     * a fully qualified class name.
     */
    private static final String KEY_SETTINGS_FRAGMENT = "it.viewerplus.metadata.SETTINGS_FRAGMENT_CLASS";
    private static final String KEY_LOGIN_FRAGMENT = "it.viewerplus.metadata.LOGIN_FRAGMENT_CLASS";
    private static final String KEY_SIGN_IN_FRAGMENT = "it.viewerplus.metadata.SIGN_IN_FRAGMENT_CLASS";
    private static final String KEY_RECOVER_PASSWORD_FRAGMENT = "it.viewerplus.metadata.RECOVER_PASSWORD_FRAGMENT_CLASS";

    private static final String KEY_SPLASH_SCREEN_ACTIVITY = "it.viewerplus.metadata.SPLASHSCREEN_ACTIVITY";
    private static final String KEY_NEWSSTAND_ACTIVITY = "it.viewerplus.metadata.NEWSSTAND_ACTIVITY";
    private static final String KEY_NEWSSTAND_FRAGMENT = "it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS";
    private static final String KEY_READER_ACTIVITY = "it.viewerplus.metadata.READER_ACTIVITY";
    private static final String KEY_RICHTEXT_ACTIVITY = "it.viewerplus.metadata.RICHTEXT_ACTIVITY";
    private static final String KEY_ISSUE_SUMMARY_ACTIVITY = "it.viewerplus.metadata.ISSUE_SUMMARY_ACTIVITY";
    private static final String KEY_SETTINGS_ACTIVITY = "it.viewerplus.metadata.SETTINGS_ACTIVITY";
    private static final String KEY_USER_ACCOUNT_ACTIVITY = "it.viewerplus.metadata.USER_ACCOUNT_ACTIVITY";
    private static final String KEY_LOGIN_ACTIVITY = "it.viewerplus.metadata.LOGIN_ACTIVITY";
    private static final String KEY_SUBSCRIPTION_ACTIVITY = "it.viewerplus.metadata.SUBSCRIPTIONS_ACTIVITY";

    private static final String KEY_ISSUE_DOWNLOAD_SERVICE = "it.viewerplus.metadata.ISSUE_DOWNLOAD_SERVICE_CLASS";

    private Context mContext;

    /**
     * Private, so init is the only way to obtain an instance.
     */
    private VPClassLoader(Context context){
        mContext = context;
    }

    /**
     * synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized VPClassLoader init(Context context) {
        log.debug("init");
        if (mInstance == null){
            log.debug("Initializing...");
            mInstance = new VPClassLoader(context);
        }

        return mInstance;
    }

    // Resolves the class named in the manifest meta-data, falling back to the default class
    private Class<?> getClass(String classManifestKey, Class<?> defaultClass){
        Class<?> returnClass;
        String classString;

        try {
            String packageName = mContext.getPackageName();
            // GET_META_DATA is required for metaData to be filled in; if the manifest declares no
            // meta-data, metaData is null and the next line lands in the NullPointerException
            // branch.
            ApplicationInfo APK_info = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // getString returns null for an absent key, and Class.forName(null) then throws
            // NullPointerException, so a missing key also ends with the default class.
            String metadataString = APK_info.metaData.getString(classManifestKey);

            classString = metadataString;
            log.info("metadataString: " + classString);

            // The value must be a binary name, e.g. pkg.Outer$Inner for a nested class; the result
            // is not checked to be a subtype of defaultClass, so any loadable class is returned.
            returnClass = Class.forName(classString);
            log.info("returnClass: " + returnClass.getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            returnClass = defaultClass;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            log.warn("Class manifest key %s not found \nSwitch to default class %s", classManifestKey, defaultClass.getName());
            returnClass = defaultClass;
        }

        return returnClass;
    }

    /**
     * Each getter below follows the same pattern: one meta-data key and one built-in default, both
     * handed to getClass.
     */
    @Override
    public Class<?> getSplashScreenActivityClass() {
        String classManifestKey = KEY_SPLASH_SCREEN_ACTIVITY;
        Class<?> defaultClass = VPSplashScreenActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getNewsstandActivityClass() {
        String classManifestKey = KEY_NEWSSTAND_ACTIVITY;
        Class<?> defaultClass = VPBaseNewsstandActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getReaderActivityClass() {
        String classManifestKey = KEY_READER_ACTIVITY;
        Class<?> defaultClass = ReaderActivityExtended.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getRichTextActivityClass() {
        String classManifestKey = KEY_RICHTEXT_ACTIVITY;
        Class<?> defaultClass = RichTextActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getIssueSummaryActivityClass() {
        String classManifestKey = KEY_ISSUE_SUMMARY_ACTIVITY;
        Class<?> defaultClass = SummaryActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getSettingsActivityClass() {
        String classManifestKey = KEY_SETTINGS_ACTIVITY;
        Class<?> defaultClass = VPPreferenceActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getLoginActivityClass() {
        String classManifestKey = KEY_LOGIN_ACTIVITY;
        Class<?> defaultClass = VPLoginActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getUserAccountActivityClass() {
        String classManifestKey = KEY_USER_ACCOUNT_ACTIVITY;
        Class<?> defaultClass = VPUserAccountActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getSubscriptionActivityClass() {
        String classManifestKey = KEY_SUBSCRIPTION_ACTIVITY;
        Class<?> defaultClass = VPSubscriptionActivity.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getNewsstandFragmentClass() {
        String classManifestKey = KEY_NEWSSTAND_FRAGMENT;
        Class<?> defaultClass = FragmentNewsstand.class;

        // getClass runs twice here, once for this log and once for the return, so the manifest is
        // read twice and a missing key logs its warning twice.
        log.debug("getClass: " + getClass(classManifestKey, defaultClass));

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getSettingsFragmentClass() {
        String classManifestKey = KEY_SETTINGS_FRAGMENT;
        Class<?> defaultClass = VPPreferenceFragment.class;

        // Logged at error level on every call, even when the lookup succeeds; as above, the lookup
        // runs twice.
        log.error("class: " + getClass(classManifestKey, defaultClass));

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getLoginFragmentClass() {
        String classManifestKey = KEY_LOGIN_FRAGMENT;
        Class<?> defaultClass = VPLoginFragment.class;

        // Same double lookup and error-level log as the settings fragment getter.
        log.error("class: " + getClass(classManifestKey, defaultClass));

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getSignInFragmentClass() {
        String classManifestKey = KEY_SIGN_IN_FRAGMENT;
        Class<?> defaultClass = VPSignInFragment.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getRecoverPasswordFragmentClass() {
        String classManifestKey = KEY_RECOVER_PASSWORD_FRAGMENT;
        Class<?> defaultClass = VPRecoverPasswordFragment.class;

        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getIssueDownloadServiceClass() {
        Class<?> defaultClass = IssueDownloadService.class;
        String classManifestKey = KEY_ISSUE_DOWNLOAD_SERVICE;

        return getClass(classManifestKey, defaultClass);
    }
}
