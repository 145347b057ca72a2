/*
 * A tray entry that shows either a default login prompt or a greeting with the user's name,
 * depending on the user manager's login state. It registers with the hosting activity for
 * lifecycle callbacks. On resume it redraws from the current state and subscribes to login events,
 * and on pause it unsubscribes. The tray's header, selection, feature and click hooks are empty
 * here, so the tray's selection marking leaves this view unchanged.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView;

public class TrayLoginView extends AbstractTrayItemView implements VPLifeCycleCallback {
    private static Logger log = LoggerFactory.getLogger(TrayLoginView.class);

    /**
     * Only one of these two containers is visible at a time; userLoggedView and userNotLoggedView
     * switch between them.
     */
    LinearLayout containerHelloUser;
    LinearLayout containerLoginDefault;
    TypefacedTextView userNameTxt;
    AbstractVPUserManager userManager;
    private OnLoginEventListener onLoginEventListener;


    public TrayLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrayLoginView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_tray_login, this);
        getActivity().registerForLifeCycle(this);

        containerHelloUser = (LinearLayout) findViewById(R.id.container_hello_user);
        containerLoginDefault = (LinearLayout) findViewById(R.id.container_login_default);
        userNameTxt = (TypefacedTextView) findViewById(R.id.tray_login_username_label);

        userManager = VPApplication.getInstance().getUserManager();

        // A login success switches to the greeting; a failure leaves the view as it is.
        onLoginEventListener = new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                TrayLoginView.this.onLoginSuccess();
            }

            @Override
            public void onLoginFail(String errorMessage, VPUserManager.WebServiceStatusCodeResponse responseStatus) {
            }
        };
    }

    /**
     * The cast throws ClassCastException if the view's context does not implement
     * VPLifeCycleInterface.
     */
    private VPLifeCycleInterface getActivity() {
        return (VPLifeCycleInterface) getContext();
    }

    private void onLoginSuccess() {
        log.debug("onLoginSuccess");
        userLoggedView();
    }


    @Override
    public void onPause() {
        log.debug("onPause");
        // While paused, login events are not received; onResume reads the login state again to
        // catch up.
        userManager.removeOnLoginEventListener(onLoginEventListener);
    }

    @Override
    public void onResume() {
        log.debug("onResume");
        // A logout is only picked up here, since no logout listener is registered.
        if (userManager.isUserLoggedIn()) {
            userLoggedView();
        } else {
            userNotLoggedView();
        }

        userManager.addOnLoginEventListener(onLoginEventListener);
    }

    private void userLoggedView() {
        containerLoginDefault.setVisibility(View.GONE);
        containerHelloUser.setVisibility(View.VISIBLE);
        // Only reached after a login success or when isUserLoggedIn is true, when getUser is
        // expected to return the logged-in user.
        String userName = userManager.getUser().getUsername();
        log.debug("USERNAME: " + userName);
        userNameTxt.setText(userName);
    }

    private void userNotLoggedView() {
        containerLoginDefault.setVisibility(View.VISIBLE);
        containerHelloUser.setVisibility(View.GONE);
    }

    @Override
    public void setFeature(ISectionItem feature, String section) {

    }

    @Override
    public void showHeader() {

    }

    @Override
    public void hideHeader() {

    }

    /**
     * No selection styling is applied, although the tray still records this position as selected
     * if its item allows selection.
     */
    @Override
    public void setSelected() {

    }

    @Override
    public void setUnselected() {

    }

    @Override
    public void handleClick(View v) {

    }
}
