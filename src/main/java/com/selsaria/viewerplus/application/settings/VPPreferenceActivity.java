package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * The settings screen. It hosts the settings fragment named by the class loader
 * (VPPreferenceFragment unless the manifest names another).
 */
public class VPPreferenceActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(VPPreferenceActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, onCreateMainFragment()).commit();
        }
    }

    /**
     * Builds the settings fragment; a subclass may return another one.
     */
    protected Fragment onCreateMainFragment() {
        Class<?> fragmentClass = VPApplication.getInstance().getVPClassLoader().getSettingsFragmentClass();
        try {
            return (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            log.error("cannot instantiate settings fragment " + fragmentClass + ": " + e);
            return new VPPreferenceFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
