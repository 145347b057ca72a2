/*
 * Hosts the user account screen and answers its two callbacks: which active subscriptions to list
 * and what to do after logout. onCreate puts the fragment from onCreateMainFragment into the
 * content area. That fragment calls onCreateActiveSubscriptionList while it is being created and
 * onLogoutAction after the user manager has logged out. Logout deletes the cached subscription
 * file, refetches the catalog behind a wait dialog, and finishes with RESULT_OK once the fetch
 * reports back.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VPUserAccountActivity extends Activity implements VPUserAccountFragment.OnLogoutAction, VPSubscriptionFragment.OnCreateActiveSubscriptionListListener
{
    private static Logger log = LoggerFactory.getLogger(VPUserAccountActivity.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Replacing android.R.id.content lets the fragment be the whole screen without a layout
        // file. Subclasses can swap the fragment by overriding onCreateMainFragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content, onCreateMainFragment())
                .commit();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        log.verb("onOptionItemSelected");

        switch (item.getItemId())
        {

            // The action bar's up arrow closes this activity instead of navigating to a parent.
            // Any other item goes to the default handling.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onLogoutAction()
    {
        //==========================================================================================================
        //Clear subscription cache file
        //==========================================================================================================
        String activeSubscriptionFileCacheName = "activeSubscriptions";
        // The cache file is named "activeSubscriptions" in the app cache directory. It is deleted
        // only if it exists, and the result of delete is not checked.
        File cacheDir = getCacheDir();
        File activeSubscriptionFileCache = new File(cacheDir, activeSubscriptionFileCacheName);
        if(activeSubscriptionFileCache.exists())
            activeSubscriptionFileCache.delete();


        //==========================================================================================================
        //On logout, reload the catalog
        //==========================================================================================================

        final VPWaitDialog dialog = new VPWaitDialog(this);
        dialog.show();

        // The dialog stays up until the fetch callback runs. The activity finishes there, whatever
        // DownloadResult the fetch reports, so the caller always receives RESULT_OK after logout.
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener()
        {
            @Override
            public void onFetchComplete(ICatalog catalog, DownloadResult result)
            {
                dialog.dismiss();
                VPUserAccountActivity.this.setResult(RESULT_OK);
                VPUserAccountActivity.this.finish();
            }
        });
    }

    /**
     * Protected factory for the fragment shown by onCreate. The default returns
     * VPUserAccountFragment.
     */
    protected Fragment onCreateMainFragment()
    {
        return new VPUserAccountFragment();
    }

    @Override
    public List<ActiveSubscription> onCreateActiveSubscriptionList()
    {
        // A null list from the catalog manager yields an empty list, never null.
        List<ActiveSubscription> activeSubs = VPApplication.getInstance().getCatalogManager().getActiveSubscriptions();
        List<ActiveSubscription> filteredActiveSubs = new ArrayList<ActiveSubscription>();

        if(activeSubs!=null)
        {
            for(ActiveSubscription activeSub : activeSubs)
            {
                log.info("active sub type "+activeSub.getStore());
                // The configured store string is read again on every pass of the loop.
                String currentStore = VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString();

                // A subscription from the current store is kept. One from the other three of
                // "itunes", "amazon", "play" and "samsung" is dropped. A store string outside
                // those four is kept. For example, with current store "play", a "play"
                // subscription is kept and an "amazon" one is skipped.
                if(activeSub.getStore().equals(currentStore))
                    filteredActiveSubs.add(activeSub);

                else if (activeSub.getStore().equals("itunes") || activeSub.getStore().equals("amazon") || activeSub.getStore().equals("play") || activeSub.getStore().equals("samsung"))
                    continue;

                else
                    filteredActiveSubs.add(activeSub);
            }
        }

        return filteredActiveSubs;
    }
}
