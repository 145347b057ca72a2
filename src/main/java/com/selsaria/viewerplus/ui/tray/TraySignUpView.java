/*
 * A sign-up tray entry, built on the standard tray item view, that is visible only while no user
 * is logged in. Its init override runs the base setup, then registers for lifecycle callbacks,
 * gets the user manager and creates login and logout listeners. The listeners are attached on
 * resume and detached on pause, and onResume resets visibility from the current login state.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.OnLogoutEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

public class TraySignUpView extends TrayItemView implements VPLifeCycleCallback {
    private static Logger log = LoggerFactory.getLogger(TraySignUpView.class);

    private AbstractVPUserManager mUserManager;
    private OnLoginEventListener mOnLoginEventListener;
    private OnLogoutEventListener mOnLogoutEventListener;


    public TraySignUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TraySignUpView(Context context) {
        super(context);
    }

    /**
     * super.init runs first, so the base item view is set up before visibility is changed.
     */
    @Override
    protected void init() {
        super.init();

        getActivity().registerForLifeCycle(this);
        mUserManager = VPApplication.getInstance().getUserManager();
        // Hidden at once when a user is already logged in, before the first resume.
        if (mUserManager.isUserLoggedIn()) {
            setVisibility(View.GONE);
        }

        // Login hides the entry and logout shows it again; a login failure changes nothing.
        mOnLoginEventListener = new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                setVisibility(View.GONE);
            }

            @Override
            public void onLoginFail(String errorMessage, VPUserManager.WebServiceStatusCodeResponse responseStatus) {
            }
        };

        mOnLogoutEventListener = new OnLogoutEventListener() {
            @Override
            public void onLogout() {
                setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onPause() {
        log.debug("onPause");
        mUserManager.removeOnLogoutEventListener(mOnLogoutEventListener);
        mUserManager.removeOnLoginEventListener(mOnLoginEventListener);
    }

    @Override
    public void onResume() {
        log.debug("onResume");
        // The state check below covers any login or logout that happened while paused, when
        // neither listener was attached.
        mUserManager.addOnLogoutEventListener(mOnLogoutEventListener);
        mUserManager.addOnLoginEventListener(mOnLoginEventListener);
        if (mUserManager.isUserLoggedIn()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a context that implements VPLifeCycleInterface; otherwise the cast throws
     * ClassCastException.
     */
    private VPLifeCycleInterface getActivity() {
        return (VPLifeCycleInterface) getContext();
    }
}
