package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the subscriptions screen and starts subscription purchases.
 */
public class VPSubscriptionActivity extends Activity implements
    VPSubscriptionFragment.OnSubscriptionSelectedListener,
    VPSubscriptionFragment.OnCreateSubscriptionListListener,
    VPSubscriptionFragment.OnCreateActiveSubscriptionListListener {
  //region VARS
  
  private static final Logger log = LoggerFactory.getLogger(
      VPSubscriptionActivity.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

  protected Fragment mSubscriptionFragment;

  //endregion
  
  //region LIFECYCLE

  /**
   * Activity.onCreate()
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    log.verb("onCreate VPSubscriptionActivity");

    // Init layout by instantiating the Fragment specified by onCreateMainFragment()
    // normally set's the Content to a PreferenceFragment
    getFragmentManager().beginTransaction().replace(
        android.R.id.content, onCreateMainFragment()).commit();

    // Activate icon on ActionBar
    getActionBar().setDisplayHomeAsUpEnabled(true);
    
    VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.SUBSCRIPTIONS);    
  }

  /**
   * Called by onCreate()
   */
  protected Fragment onCreateMainFragment() {
    // Subclasses can override this to host another fragment. The field keeps a reference to
    // whichever one is returned.
    mSubscriptionFragment = new VPSubscriptionFragment();
    return mSubscriptionFragment;
  }


  /**
   * Activity.onResume()
   */
  @Override
	protected void onResume() {
		super.onResume();

  }

  /**
   * Activity.onPause()
   */
  @Override
	protected void onPause() {
		super.onPause();
	}

  //endregion

  //region ACTIONBAR

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    log.verb("onOptionsItemSelected");

    switch (item.getItemId()) {
      // The home-as-up icon enabled in onCreate just finishes this activity.
      case android.R.id.home:
        this.finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  //endregion

  //region USERMANAGER METHODS
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    log.debug("onActivityResult with requestCode %d, resultCode %d", requestCode, resultCode); 

    // Every result, whatever its request code, is forwarded to the purchase manager, which decides
    // which ones belong to a purchase.
    VPApplication.getInstance().getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * OnSubscriptionSelectedListener interface
   * Called by the subscription fragment when the user picks a subscription to buy
   */  
  @Override
  public void onSubscriptionSelected(ISubscription subscription) {
    // subscribe call specific shop layer
    VPApplication.getInstance().getPurchaseManager().purchaseItem(this, subscription, 1000);
  }
  /**
   * OnCreateSubscriptionListListener interface
   * Called when inflating the Subscription list in a Preferences row
   */
  @Override
  public List<ISubscription> onCreateSubscriptionList() {
    // Get the subscriptions
    String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
    List<ISubscription> subscriptionList = VPApplication.getInstance().getCatalogManager().getCatalog().getSubscriptions(appId);

    List<ISubscription> filteredSubs = new ArrayList<ISubscription>();
    
    // A subscription is kept only if it is active and its store is "all" or matches the current
    // store's web-service string. For example, with store "play", "all" and "play" entries stay
    // and "amazon" entries go.
    for(ISubscription s : subscriptionList)
      if(    (s.getStore().equals("all") || s.getStore().equals(VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString())) 
          && s.isActive())
        filteredSubs.add(s);
    
    return filteredSubs;
  }
  /**
   * OnCreateActiveSubscriptionListListener interface
   * Called when inflating the active Subscription list in a Preferences row
   */
  @Override
  public List<ActiveSubscription> onCreateActiveSubscriptionList() {
    // Get the active subscriptions
    List<ActiveSubscription> activeSubs = VPApplication.getInstance().getCatalogManager().getActiveSubscriptions();
    List<ActiveSubscription> filteredActiveSubs = new ArrayList<ActiveSubscription>();
    // A null list from the catalog manager yields an empty list, never null.
    if (activeSubs != null) {
      for(ActiveSubscription activeSub : activeSubs) {
        log.debug("active sub type " + activeSub.getStore());
        String currentStore = VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString();
        // Subscriptions from the current store are kept. Those from the other named stores are
        // dropped, and any other store value is always kept. For example, with current store
        // "play": "play" is kept, "itunes" is dropped, and "web" is kept.
        if (activeSub.getStore().equals(currentStore))
          filteredActiveSubs.add(activeSub);
        else
          if (! activeSub.getStore().equals("itunes")
                  && ! activeSub.getStore().equals("amazon")
                  && ! activeSub.getStore().equals("play")
                  && ! activeSub.getStore().equals("samsung"))
              filteredActiveSubs.add(activeSub);
      }
    }

    return filteredActiveSubs;
  }
  
  //endregion
}
