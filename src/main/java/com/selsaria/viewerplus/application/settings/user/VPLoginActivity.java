package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Login screen, opened when a user who is not logged in asks for the account (tray, banners,
 * settings). It starts with the login fragment named by the class loader; from there the user may
 * move to registration or password recovery, and back returns to login. A successful login ends
 * the screen with RESULT_OK.
 */
public class VPLoginActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(VPLoginActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, onCreateMainFragment()).commit();
        }
    }

    /**
     * Builds the first fragment, the login form; a subclass may return another one.
     */
    protected Fragment onCreateMainFragment() {
        return instantiate(VPApplication.getInstance().getVPClassLoader().getLoginFragmentClass(), new VPLoginFragment());
    }

    /**
     * Shows the registration form over the login form.
     */
    public void showSignInFragment() {
        showFragment(instantiate(VPApplication.getInstance().getVPClassLoader().getSignInFragmentClass(), new VPSignInFragment()));
    }

    /**
     * Shows the password recovery form over the login form.
     */
    public void showRecoverPasswordFragment() {
        showFragment(instantiate(VPApplication.getInstance().getVPClassLoader().getRecoverPasswordFragmentClass(),
                new VPRecoverPasswordFragment()));
    }

    protected void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    private Fragment instantiate(Class<?> fragmentClass, Fragment fallback) {
        try {
            return (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            log.error("cannot instantiate " + fragmentClass + ": " + e);
            return fallback;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves a sub-form for the login form, and the login form for the caller.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
