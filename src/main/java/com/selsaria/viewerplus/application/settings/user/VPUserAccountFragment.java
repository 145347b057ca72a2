/*
 * Preference screen for the signed-in account, built from R.xml.user_account. It shows the
 * username, one entry per active subscription with its end date, and a logout entry. The host
 * activity must implement both OnLogoutAction and the subscription-list callback. onAttach casts
 * to both, and onCreate immediately asks for the subscription list, so attach must run before
 * create. Logout first calls the user manager, then hands control to the activity.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VPUserAccountFragment extends PreferenceFragment
{
    private final static Logger log = LoggerFactory.getLogger(VPUserAccountFragment.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    //userManager
    protected AbstractVPUserManager userManager;
    /**
     * Set in onAttach from the host activity and used by logoutAction.
     */
    private OnLogoutAction mOnLogoutActionListener;
    private VPSubscriptionFragment.OnCreateActiveSubscriptionListListener mOnCreateActiveSubscriptionListListener;
    /**
     * Filled once in onCreate from the host activity. Null or empty removes the subscription
     * category from the screen.
     */
    private List<ActiveSubscription> activeSubscriptionList;

    public interface OnLogoutAction
    {
         void onLogoutAction();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that lacks either interface fails here with a ClassCastException that names
            // the missing interface, instead of failing later at the first callback.
            mOnLogoutActionListener = (OnLogoutAction) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getName() + " must implement " + OnLogoutAction.class.getName());
        }

        try {
            // Cast from getActivity() rather than the activity parameter. super.onAttach has
            // already run, so the two are expected to refer to the same activity.
            mOnCreateActiveSubscriptionListListener = (VPSubscriptionFragment.OnCreateActiveSubscriptionListListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().getClass().getName() + " must implement " + VPSubscriptionFragment.OnCreateActiveSubscriptionListListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        userManager = VPApplication.getInstance().getUserManager();

        // The instance survives configuration changes, so onCreate, and with it the subscription
        // list request, runs only when the fragment is first created.
        setRetainInstance(true);

        activeSubscriptionList = mOnCreateActiveSubscriptionListListener.onCreateActiveSubscriptionList();

        addPreferencesFromResource(R.xml.user_account);

        // The keys "prefLogout", "activeSubscriptionList" and "prefUsername" must exist in
        // R.xml.user_account, or the casts and calls on the found preferences fail.
        Preference prefLogout = (Preference) findPreference("prefLogout");
        prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                logoutAction();
                // Returning false leaves the click open to default preference handling after
                // logout starts.
                return false;
            }
        });


        PreferenceCategory activeSubscriptionPrefCategory = (PreferenceCategory) findPreference("activeSubscriptionList");
        if (activeSubscriptionList != null && activeSubscriptionList.size() > 0)
        {
            for(ActiveSubscription activeSub : activeSubscriptionList)
            {
                String subscriptionName = userManager.getSubscriptionName(activeSub);

                //One entry per active subscription, with its end date as summary
                Preference pref = new Preference(getActivity());
                // The key is the SKU plus "_active", so two subscriptions with the same SKU get
                // the same key.
                pref.setKey(activeSub.getSku() + "_active");
                pref.setTitle(subscriptionName);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(activeSub.getEndDate());
                // Gives a two-digit day, the full month name in the default locale, and a
                // four-digit year. Calendar.MONTH is zero-based, so it indexes getMonths()
                // directly. For example, day 5 in the third month comes out as "05", then the
                // third month name, then the year padded to four digits.
                String endDateString = String.format("%02d %s %04d", calendar.get(Calendar.DAY_OF_MONTH),new DateFormatSymbols(Locale.getDefault()).getMonths()[calendar.get(Calendar.MONTH)],calendar.get(Calendar.YEAR));

                pref.setSummary(getResources().getString(R.string.subscription_end_at) + " " + endDateString);

                activeSubscriptionPrefCategory.addPreference(pref);
            }
        }
        else
            getPreferenceScreen().removePreference(activeSubscriptionPrefCategory);

        Preference prefUsername = (Preference) findPreference("prefUsername");
        // The username entry is display only: it is disabled and cannot be selected.
        prefUsername.setTitle(userManager.getUser().getUsername());
        prefUsername.setEnabled(false);
        prefUsername.setSelectable(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The title is set again on every resume, so it shows again when the fragment comes back
        // into view.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.account);
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    protected void logoutAction()
    {
        // The user manager logs out before the activity clears its cache and reloads the catalog.
        log.debug("logout");
        userManager.logout();
        mOnLogoutActionListener.onLogoutAction();
    }
}
