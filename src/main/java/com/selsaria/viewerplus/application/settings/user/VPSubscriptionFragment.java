/*
 * Shows purchasable subscriptions and the user's active ones as preference rows, plus a row that
 * restores earlier purchases. The hosting activity supplies both lists and receives purchase
 * choices through the three nested interfaces, which onAttach casts the activity to, so the host
 * must implement all of them. initOrRefreshLayout asks the host for fresh lists, clears both
 * categories and rebuilds their rows; it runs in onCreate and again after a restore followed by a
 * catalog refetch. postRefreshLayout lets other threads trigger the same rebuild on the UI thread.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBasePreferenceFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows list of subscriptions screen.
 */
public class VPSubscriptionFragment extends VPBasePreferenceFragment {
  //region VARS
  
  private static final Logger log = LoggerFactory.getLogger(VPSubscriptionFragment.class,
    LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

  /**
   * Results of the latest rebuild, replaced on every call to initOrRefreshLayout.
   */
  private List<ISubscription> subscriptionList;
  private List<ActiveSubscription> activeSubscriptionList;
  private OnSubscriptionSelectedListener mOnSubscriptionSelectedListener;
  private OnCreateSubscriptionListListener mOnCreateSubscriptionListListener;
  private OnCreateActiveSubscriptionListListener mOnCreateActiveSubscriptionListListener;
  /**
   * Found in onCreate by the keys defined in R.xml.subscriptions; the rebuild relies on them being
   * present.
   */
  PreferenceCategory subscriptionPrefCategory;
  PreferenceCategory activeSubscriptionPrefCategory;
  Preference restorePurchasesPreference;

  //endregion

  //region LIFECYCLE
  
  //===============================================
  // Interface for callback functions
  //===============================================
  public interface OnSubscriptionSelectedListener {
    /**
     * The host starts the purchase for the tapped row.
     */
    void onSubscriptionSelected(ISubscription subscription);
  }
  public interface OnCreateSubscriptionListListener {
    /**
     * Called on every rebuild; each returned item becomes one purchasable row.
     */
    List<ISubscription> onCreateSubscriptionList();
  }
  public interface OnCreateActiveSubscriptionListListener {
    /**
     * A null or empty result makes the rebuild show a single placeholder row.
     */
    List<ActiveSubscription> onCreateActiveSubscriptionList();
  }

  /**
   * Fragment.onAttach()
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    log.verb("onAttach");
    
    // This makes sure that the container activity has implemented
    // the callback interfaces. If not, it throws an exception
    try {
      // A host lacking the interface makes this cast fail; the rethrown exception names the host
      // class and the missing interface, and the two blocks below do the same for the other
      // interfaces.
      mOnSubscriptionSelectedListener = (OnSubscriptionSelectedListener) getActivity();
    } catch (ClassCastException e) {
         throw new ClassCastException(getActivity().getClass().getName() + " must implement " + OnSubscriptionSelectedListener.class.getName());
    }
    // This makes sure that the container activity has implemented
    // the callback interfaces. If not, it throws an exception
    try {
      mOnCreateSubscriptionListListener = (OnCreateSubscriptionListListener) getActivity();
    } catch (ClassCastException e) {
         throw new ClassCastException(getActivity().getClass().getName() + " must implement " + OnCreateSubscriptionListListener.class.getName());
    }
    // This makes sure that the container activity has implemented
    // the callback interfaces. If not, it throws an exception
    try {
      mOnCreateActiveSubscriptionListListener = (OnCreateActiveSubscriptionListListener) getActivity();
    } catch (ClassCastException e) {
         throw new ClassCastException(getActivity().getClass().getName() + " must implement " + OnCreateActiveSubscriptionListListener.class.getName());
    }
  }

  /**
   * Fragment.onCreate()
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    log.verb("onCreate");

    // The retained instance gets onAttach again with each new activity, so the listener fields
    // keep pointing at the current host.
    setRetainInstance(true);

    // Preferences must be loaded before findPreference, otherwise the lookups below find nothing.
    addPreferencesFromResource(R.xml.subscriptions);

    subscriptionPrefCategory = (PreferenceCategory)findPreference("subscriptionList");
    restorePurchasesPreference = findPreference("prefRestorePurchases");
    activeSubscriptionPrefCategory = (PreferenceCategory)findPreference("activeSubscriptionList");

    // Restore chain: wait dialog, purchase restore, catalog refetch, then dismiss and rebuild, so
    // the lists reflect restored purchases. Returning true marks the click as handled.
    restorePurchasesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showWaitDialog(getActivity(), false);
          VPApplication.getInstance().getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete() {
            @Override
            public void onRestoreTransactionComplete() {              
              // Fetch Catalog
              VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                @Override
                public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                  log.debug("onFetchComplete");
                  
                  // Dismissed whatever DownloadResult the fetch reports.
                  dismissWaitDialog();
                  
                  initOrRefreshLayout();
                }
              });
            }
          });
          return true;
        }
    });
    
    // First build; the listener fields it uses are already set because onAttach runs before
    // onCreate.
    initOrRefreshLayout();
  }

  /**
   * Builds or rebuilds the subscription and active subscription lists
   */
  protected void initOrRefreshLayout() {
    // Get the subscription and active subscription lists
    subscriptionList = mOnCreateSubscriptionListListener.onCreateSubscriptionList();  
    activeSubscriptionList = mOnCreateActiveSubscriptionListListener.onCreateActiveSubscriptionList();

    // Remove all items from subscription categories
    subscriptionPrefCategory.removeAll();
    // Both categories are emptied before rows are added, so repeated rebuilds do not duplicate
    // rows.
    activeSubscriptionPrefCategory.removeAll();
    
    log.debug("There are " + subscriptionList.size() + " subscriptions");

    // List the items
    for (final ISubscription subscription : subscriptionList) {
      String subscriptionName = subscription.getName();
      // The purchase manager's price text becomes the row summary.
      String subscriptionPrice = VPApplication.getInstance().getPurchaseManager().getPrice(subscription);
      log.debug("Subscription: " + subscriptionName + " | sku: " + subscription.getSku() + " | price: " + subscriptionPrice);
      Preference pref = new Preference(getActivity());
      // The SKU serves as the row key.
      pref.setKey(subscription.getSku());
      pref.setTitle(subscriptionName);
      pref.setSummary(subscriptionPrice);
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // The final loop variable is captured, so each row reports its own subscription.
          mOnSubscriptionSelectedListener.onSubscriptionSelected(subscription);
          return true;
        }
      });

      subscriptionPrefCategory.addPreference(pref);
    }

    log.debug("There are " + activeSubscriptionList.size() + " active subscriptions");
    // List the active subscriptions
    if (activeSubscriptionList != null && activeSubscriptionList.size() > 0) {
      for(ActiveSubscription activeSub : activeSubscriptionList) {
        // The displayed name comes from the user manager rather than from the active subscription
        // itself.
        String subscriptionName = VPApplication.getInstance().getUserManager().getSubscriptionName(activeSub);

        Preference pref = new Preference(getActivity());
        // The "_active" suffix keeps these keys distinct from purchasable rows with the same SKU.
        pref.setKey(activeSub.getSku() + "_active");
        pref.setTitle(subscriptionName);

        // An end date of 0 means no summary; any other value is read by Date as milliseconds since
        // the epoch and formatted as day/month/four-digit year.
        if(activeSub.getEndDate() != 0) {
          SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy"); 
          String endDateString = formatter.format(new Date(activeSub.getEndDate())); 
          pref.setSummary(getResources().getString(R.string.subscription_end_at) + " " + endDateString);
        }

        log.debug("add active subscription: " + subscriptionName);
        activeSubscriptionPrefCategory.addPreference(pref);
      }
    }
    else
    {
      // add the no_active_subscription preference
      Preference pref = new Preference(getActivity());
      // Placeholder row with no key and no click handler.
      pref.setTitle(R.string.no_active_subscriptions);
      activeSubscriptionPrefCategory.addPreference(pref);
    }
  }
  
  public void postRefreshLayout() {
    // Preference changes must run on the UI thread; runOnUiThread runs the rebuild at once when
    // already there, otherwise posts it.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        initOrRefreshLayout();
      }
    });
  }

	/**
	 * Fragment.onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

    // The action bar can be null when the activity's theme has none.
    final ActionBar actionBar = getActivity().getActionBar();
    if(null != actionBar)
        actionBar.setTitle(R.string.subscriptions);
	}

	/**
	 * Fragment.onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Fragment.onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Fragment.onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

  //endregion
}
