/*
 * Builds the settings list in code in onCreate and wires each row to the screen it opens. Features
 * and addresses are read from VPConfiguration through getConfiguredString and isEnabled.
 * addCategory and addPreference make the rows, and addWebPagePreference adds a row only when it
 * has an address. onResume sets the title and calls refreshSummaries, which finds the account and
 * language rows by key and fills their summaries from the user manager and VPUserPreference. Rows
 * that were left out are skipped there.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

/**
 * The settings list, built in code: the account (login, or the account screen when logged in),
 * the subscriptions, the contents language, and the information pages (FAQ, terms, privacy,
 * version). Rows whose feature or address is not configured are left out.
 */
public class VPPreferenceFragment extends VPBasePreferenceFragment {

    private static final Logger log = LoggerFactory.getLogger(VPPreferenceFragment.class);

    /**
     * These keys let refreshSummaries and subclasses find rows with findPreference; a row that was
     * left out is not on the screen, so the lookup returns null.
     */
    protected static final String KEY_ACCOUNT = "prefAccount";
    protected static final String KEY_SUBSCRIPTIONS = "prefSubscriptions";
    protected static final String KEY_LANGUAGE = "prefLanguage";
    protected static final String KEY_FAQ = "prefFaq";
    protected static final String KEY_TERMS = "prefTerms";
    protected static final String KEY_PRIVACY = "prefPrivacy";
    protected static final String KEY_VERSION = "prefVersion";

    private static final String TITLE_SETTINGS = "Settings";
    private static final String TITLE_CONTENTS = "Contents";
    private static final String TITLE_INFO = "Information";
    private static final String TITLE_LANGUAGE = "Contents language";
    private static final String TITLE_VERSION = "Version";
    private static final String SUMMARY_NOT_LOGGED = "Log in or sign up";
    private static final String SUMMARY_AUTOMATIC = "Automatic";

    /**
     * Set in onCreate and read later by the click listeners and refreshSummaries, so onCreate must
     * run before either of them.
     */
    protected VPConfiguration vpConf;
    protected AbstractVPUserManager userManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vpConf = VPApplication.getInstance().getVPConfiguration();
        userManager = VPApplication.getInstance().getUserManager();

        // The screen must be set here before any lookup, since findPreference searches the screen
        // that setPreferenceScreen installed.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(screen);

        // account
        PreferenceCategory accountCategory = addCategory(screen, getString(R.string.account));
        // An absent login.enabled key counts as off, because isEnabled returns false for it.
        if (isEnabled("login.enabled")) {
            Preference account = addPreference(accountCategory, KEY_ACCOUNT, getString(R.string.account), null);
            account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The target is chosen at click time, so logging in or out after the list was
                    // built still opens the matching screen.
                    Class<?> activityClass = userManager.isUserLoggedIn()
                            ? VPApplication.getInstance().getVPClassLoader().getUserAccountActivityClass()
                            : VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
                    startActivity(new Intent(getActivity(), activityClass));
                    return true;
                }
            });
        }
        // Both purchasing and subscriptions must be enabled for this row to appear.
        if (vpConf.isPurchasingEnabled() && vpConf.isSubscriptionEnabled()) {
            Preference subscriptions = addPreference(accountCategory, KEY_SUBSCRIPTIONS, getString(R.string.subscriptions), null);
            subscriptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(),
                            VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass()));
                    return true;
                }
            });
        }
        // With login off and subscriptions off the category holds nothing, so its header is
        // removed rather than shown empty.
        if (accountCategory.getPreferenceCount() == 0) {
            screen.removePreference(accountCategory);
        }

        // contents
        if (vpConf.isContentsLocalizationEnabled()) {
            // Added only when contents localization is on; otherwise the language row is absent
            // and refreshSummaries skips it.
            PreferenceCategory contentsCategory = addCategory(screen, TITLE_CONTENTS);
            Preference language = addPreference(contentsCategory, KEY_LANGUAGE, TITLE_LANGUAGE, null);
            language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opened with startActivity, so the picker's RESULT_OK is not read here; the
                    // new language appears through refreshSummaries in onResume.
                    startActivity(new Intent(getActivity(), VPLanguageSelectionActivity.class));
                    return true;
                }
            });
        }

        // information
        PreferenceCategory infoCategory = addCategory(screen, TITLE_INFO);
        addWebPagePreference(infoCategory, KEY_FAQ, getString(R.string.faq), getConfiguredString("faq.url"), false);
        // The terms address comes from a string resource, not the configuration, and this is the
        // only page opened with fitContent.
        addWebPagePreference(infoCategory, KEY_TERMS, getString(R.string.pref_terms), getString(R.string.terms_link), true);
        addWebPagePreference(infoCategory, KEY_PRIVACY, getString(R.string.privacy), getConfiguredString("privacy.url"), false);
        // The version row has no click listener; its summary is the app version name.
        addPreference(infoCategory, KEY_VERSION, TITLE_VERSION, VPUtilities.getAppVersionName());
    }

    @Override
    public void onResume() {
        super.onResume();

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(TITLE_SETTINGS);
        }
        // Runs on every resume, so returning from the login, account or language screen shows the
        // new state.
        refreshSummaries();
    }

    /**
     * Shows the logged-in user and the chosen language, which other screens may have changed.
     */
    protected void refreshSummaries() {
        Preference account = findPreference(KEY_ACCOUNT);
        if (account != null) {
            // The username is shown only when the login flag is set and a user object exists;
            // otherwise the row invites the user to log in.
            account.setSummary(userManager.isUserLoggedIn() && userManager.getUser() != null
                    ? userManager.getUser().getUsername() : SUMMARY_NOT_LOGGED);
        }
        Preference language = findPreference(KEY_LANGUAGE);
        if (language != null) {
            VPUserPreference.VPLanguage current = VPUserPreference.getContentsLanguage(getActivity());
            // DEFAULT has no display name, so it is shown as Automatic; any other language shows
            // its name in the current locale.
            language.setSummary(current == VPUserPreference.VPLanguage.DEFAULT ? SUMMARY_AUTOMATIC : current.getDisplayName());
        }
    }

    private PreferenceCategory addCategory(PreferenceScreen screen, String title) {
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setTitle(title);
        screen.addPreference(category);
        return category;
    }

    /**
     * Every row is a plain Preference with no stored value; a null summary leaves the summary line
     * empty.
     */
    private Preference addPreference(PreferenceCategory category, String key, String title, String summary) {
        Preference pref = new Preference(getActivity());
        pref.setKey(key);
        pref.setTitle(title);
        pref.setSummary(summary);
        category.addPreference(pref);
        return pref;
    }

    /**
     * Adds a row opening the page in the app's web view; nothing when the address is empty.
     */
    private void addWebPagePreference(PreferenceCategory category, String key, final String title, final String url,
            final boolean fitContent) {
        // A null or empty address means no row is added, so the key stays absent from the screen.
        if (url == null || url.length() == 0) {
            log.debug("no url for " + key);
            return;
        }
        Preference pref = addPreference(category, key, title, null);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // fitContent is put only when true, so for the FAQ and privacy pages the extra is
                // absent.
                Intent i = new Intent(getActivity(), VPWebViewActivity.class);
                i.putExtra("url", url);
                i.putExtra("label", title);
                if (fitContent) {
                    i.putExtra("fitContent", true);
                }
                startActivity(i);
                return true;
            }
        });
    }

    /**
     * @return the configured string, or null when the key is absent
     */
    private String getConfiguredString(String key) {
        // A null return here makes addWebPagePreference skip the row.
        VPConfigurationElement element = vpConf.getValueForKey(key);
        return element != null ? element.stringValue() : null;
    }

    private boolean isEnabled(String key) {
        VPConfigurationElement element = vpConf.getValueForKey(key);
        // An absent key means false, so a feature is off unless it is configured on.
        return element != null && element.boolValue();
    }
}
