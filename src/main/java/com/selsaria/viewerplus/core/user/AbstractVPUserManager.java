package com.selsaria.viewerplus.core.user;

import android.content.Context;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user account of the app: login, registration, account edits and the session token that
 * authenticated requests carry. Subclasses talk to the server; this class keeps the listeners and
 * tells them the outcomes. Listeners are told on the thread that reports the outcome (the main
 * thread for VPUserManager).
 */
public abstract class AbstractVPUserManager {

    private static final Logger log = LoggerFactory.getLogger(AbstractVPUserManager.class);

    /** Name of the user id parameter of authenticated requests. */
    protected static final String PARAM_KEY_USER_ID = "user_id";
    /** Name of the session token header of authenticated requests. */
    protected static final String PARAM_KEY_SESSION_TOKEN = "session_token";

    private final List<OnLoginEventListener> mOnLoginEventListeners = new ArrayList<OnLoginEventListener>();
    private final List<OnLogoutEventListener> mOnLogoutEventListeners = new ArrayList<OnLogoutEventListener>();
    private final List<OnSignInEventListener> mOnSignInEventListeners = new ArrayList<OnSignInEventListener>();

    public AbstractVPUserManager(Context context) {
    }

    public abstract void login(List<NameValuePair> parameters);

    public abstract void logout();

    /**
     * Registers a new user.
     */
    public abstract void signIn(List<NameValuePair> parameters);

    public abstract void editUserPassword(List<NameValuePair> parameters);

    public abstract void editUserAccount(List<NameValuePair> parameters);

    public abstract void sendCoupon(List<NameValuePair> parameters);

    public abstract void sendExternalSubscription(HashMap<String, String> parameters);

    /**
     * @return the logged-in user, or null
     */
    public abstract VPUser getUser();

    public abstract String getUserSessionToken();

    public abstract boolean isUserLoggedIn();

    public String getParamUserIdKey() {
        return PARAM_KEY_USER_ID;
    }

    public String getParamSessionTokenKey() {
        return PARAM_KEY_SESSION_TOKEN;
    }

    /**
     * Whether the user may only see restricted contents. No user is restricted here; a subclass
     * with such users overrides it.
     */
    public boolean isRestrictedUser() {
        return false;
    }

    /**
     * The catalog name of the subscription with the sku of this active subscription, or the sku
     * when the catalog does not list it.
     */
    public String getSubscriptionName(ActiveSubscription activeSubscription) {
        String sku = activeSubscription.getSku();
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        if (catalog != null && sku != null) {
            String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
            List<ISubscription> subscriptions = catalog.getSubscriptions(appId);
            if (subscriptions != null) {
                for (ISubscription subscription : subscriptions) {
                    if (sku.equals(subscription.getSku()) && subscription.getName() != null) {
                        return subscription.getName();
                    }
                }
            }
        }
        return sku;
    }

    //region LISTENERS

    public void addOnLoginEventListener(OnLoginEventListener listener) {
        synchronized (mOnLoginEventListeners) {
            if (listener != null && !mOnLoginEventListeners.contains(listener)) {
                mOnLoginEventListeners.add(listener);
            }
        }
    }

    public void removeOnLoginEventListener(OnLoginEventListener listener) {
        synchronized (mOnLoginEventListeners) {
            mOnLoginEventListeners.remove(listener);
        }
    }

    public void addOnLogoutEventListener(OnLogoutEventListener listener) {
        synchronized (mOnLogoutEventListeners) {
            if (listener != null && !mOnLogoutEventListeners.contains(listener)) {
                mOnLogoutEventListeners.add(listener);
            }
        }
    }

    public void removeOnLogoutEventListener(OnLogoutEventListener listener) {
        synchronized (mOnLogoutEventListeners) {
            mOnLogoutEventListeners.remove(listener);
        }
    }

    public void addOnSignInEventListener(OnSignInEventListener listener) {
        synchronized (mOnSignInEventListeners) {
            if (listener != null && !mOnSignInEventListeners.contains(listener)) {
                mOnSignInEventListeners.add(listener);
            }
        }
    }

    public void removeOnSignInEventListener(OnSignInEventListener listener) {
        synchronized (mOnSignInEventListeners) {
            mOnSignInEventListeners.remove(listener);
        }
    }

    //endregion

    //region NOTIFIERS

    // Each notifier works on a copy, so a listener may remove itself while it is told.

    protected void notifyLoginSuccess() {
        log.debug("notifyLoginSuccess");
        for (OnLoginEventListener l : copy(mOnLoginEventListeners)) {
            l.onLoginSuccess();
        }
    }

    protected void notifyLoginFail(String errorMessage, VPUserManager.WebServiceStatusCodeResponse responseStatus) {
        log.debug("notifyLoginFail: " + errorMessage);
        for (OnLoginEventListener l : copy(mOnLoginEventListeners)) {
            l.onLoginFail(errorMessage, responseStatus);
        }
    }

    protected void notifyLogoutSuccess() {
        log.debug("notifyLogoutSuccess");
        for (OnLogoutEventListener l : copy(mOnLogoutEventListeners)) {
            l.onLogout();
        }
    }

    protected void notifySignInSuccess(String message) {
        log.debug("notifySignInSuccess: " + message);
        for (OnSignInEventListener l : copy(mOnSignInEventListeners)) {
            l.onSignInSuccess(message);
        }
    }

    protected void notifySignInFail(String reason) {
        log.debug("notifySignInFail: " + reason);
        for (OnSignInEventListener l : copy(mOnSignInEventListeners)) {
            l.onSignInFail(reason);
        }
    }

    // No screen of the app listens to account edits, coupons or external subscriptions yet: these
    // outcomes are only logged. A subclass overrides them to react.

    protected void notifyEditUserPasswordSuccess() {
        log.info("edit user password: success");
    }

    protected void notifyEditUserPasswordFail(String reason) {
        log.warn("edit user password failed: " + reason);
    }

    protected void notifyEditUserAccountSuccess() {
        log.info("edit user account: success");
    }

    protected void notifyEditUserAccountFail(String reason) {
        log.warn("edit user account failed: " + reason);
    }

    protected void notifySendCouponSuccess() {
        log.info("send coupon: success");
    }

    protected void notifySendCouponFail(String reason) {
        log.warn("send coupon failed: " + reason);
    }

    protected void notifySendExternalSubscriptionSuccess() {
        log.info("send external subscription: success");
    }

    protected void notifySendExternalSubscriptionFail(String reason) {
        log.warn("send external subscription failed: " + reason);
    }

    //endregion

    private static <T> List<T> copy(List<T> listeners) {
        synchronized (listeners) {
            return new ArrayList<T>(listeners);
        }
    }
}
