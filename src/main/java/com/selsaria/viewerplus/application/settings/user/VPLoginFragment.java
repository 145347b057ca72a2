/*
 * Builds the login form in code and sends the credentials to the user manager. It then waits for
 * the manager's login events through a listener that is registered only while the fragment is
 * resumed. mLoginRequested ties those events to this form's own request: a success refetches the
 * catalog and then closes the host with RESULT_OK, and a failure shows the reason. The wait dialog
 * opened in onLogin stays up across the catalog fetch and is closed in either outcome.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Login form: username (e-mail) and password, plus links to registration and password recovery
 * when the host is a VPLoginActivity. After a successful login the catalog is fetched again, since
 * the user's purchases change what it shows, and the host ends with RESULT_OK.
 */
public class VPLoginFragment extends VPBaseFragment {

    private static final Logger log = LoggerFactory.getLogger(VPLoginFragment.class);

    private static final String TITLE_LOGIN = "Login";
    private static final String HINT_USERNAME = "E-mail";
    private static final String HINT_PASSWORD = "Password";
    private static final String LABEL_LOGIN = "Log in";
    private static final String LABEL_RECOVER_PASSWORD = "Forgot your password?";
    private static final String ERROR_EMPTY_FIELDS = "Enter your e-mail and password.";

    protected AbstractVPUserManager userManager;
    private OnLoginEventListener mOnLoginEventListener;
    /** True from our own login request until its outcome, so the automatic login is not taken for it. */
    private boolean mLoginRequested = false;

    private EditText mUsernameField;
    private EditText mPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mLoginRequested and the listener across a configuration
        // change, so a request in flight is still matched. onCreateView runs again and replaces
        // the field references.
        setRetainInstance(true);

        userManager = VPApplication.getInstance().getUserManager();

        // Both callbacks clear the flag before acting, so each request leads to at most one
        // success or failure action. Events with no pending request are dropped.
        mOnLoginEventListener = new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                if (mLoginRequested) {
                    mLoginRequested = false;
                    VPLoginFragment.this.onLoginSuccess();
                }
            }

            @Override
            public void onLoginFail(String errorMessage, VPUserManager.WebServiceStatusCodeResponse responseStatus) {
                if (mLoginRequested) {
                    mLoginRequested = false;
                    VPLoginFragment.this.onLoginFail(errorMessage);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // 16 dp converted to pixels for the device density, used as padding on all four sides.
        int padding = VPUtilities.dpToPx(activity, 16);

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);

        mUsernameField = new EditText(activity);
        mUsernameField.setHint(HINT_USERNAME);
        mUsernameField.setSingleLine(true);
        // The e-mail variation asks the keyboard for an e-mail layout; the password variation
        // masks the typed text.
        mUsernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(mUsernameField, matchWidth());

        mPasswordField = new EditText(activity);
        mPasswordField.setHint(HINT_PASSWORD);
        mPasswordField.setSingleLine(true);
        mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(mPasswordField, matchWidth());

        Button loginButton = new Button(activity);
        loginButton.setText(LABEL_LOGIN);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("onClick login");
                // Without a connection only a toast is shown: no wait dialog appears and no
                // request is sent.
                if (!VPUtilities.isConnectionAvailable()) {
                    VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
                } else {
                    onLogin();
                }
            }
        });
        form.addView(loginButton, matchWidth());

        // The links call methods of VPLoginActivity, so they exist only in that host; elsewhere
        // the form has just the fields and the button.
        if (activity instanceof VPLoginActivity) {
            final VPLoginActivity loginActivity = (VPLoginActivity) activity;
            form.addView(createLink(LABEL_RECOVER_PASSWORD, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginActivity.showRecoverPasswordFragment();
                }
            }), matchWidth());
            form.addView(createLink(getString(R.string.sign_up), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginActivity.showSignInFragment();
                }
            }), matchWidth());
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(form);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed again in onPause, so the listener is attached only while the form
        // is in front.
        userManager.addOnLoginEventListener(mOnLoginEventListener);

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(TITLE_LOGIN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        userManager.removeOnLoginEventListener(mOnLoginEventListener);
    }

    /**
     * Called when the user taps the login button.
     */
    protected void onLogin() {
        // Only the username is trimmed; spaces in the password are kept as typed.
        String username = mUsernameField.getText().toString().trim();
        String password = mPasswordField.getText().toString();

        // The empty check comes before the wait dialog, so an incomplete form shows a message
        // without blocking the screen.
        if (username.isEmpty() || password.isEmpty()) {
            showUserMessageDialog(getActivity(), getString(R.string.error), ERROR_EMPTY_FIELDS, null);
            return;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(VPUserManager.PARAM_USERNAME, username));
        parameters.add(new BasicNameValuePair(VPUserManager.PARAM_PASSWORD, password));

        // Not cancelable, so the user cannot dismiss it while the request runs. It is closed in
        // the fetch callback of onLoginSuccess or in onLoginFail.
        showWaitDialog(getActivity(), false);
        // Set before login is called, so an outcome the manager reports for this request, even
        // during the call, passes the listener's check.
        mLoginRequested = true;
        userManager.login(parameters);
    }

    protected void onLoginSuccess() {
        log.verb("onLoginSuccess");

        // The user's purchases and subscriptions change what the catalog shows.
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                // Closes the wait dialog whatever the fetch result. The DownloadResult is not
                // checked, so the host ends with RESULT_OK even when the fetch did not succeed.
                dismissWaitDialog();
                final Activity activity = getActivity();
                // getActivity is null once the fragment is detached, and then nothing is finished.
                if (activity != null) {
                    // setResult and finish run on the UI thread, whichever thread reports the
                    // fetch.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    });
                }
            }
        });
    }

    protected void onLoginFail(String reason) {
        log.verb("onLoginFail");

        dismissWaitDialog();
        // The reason comes from the user manager unchanged and becomes the dialog's message.
        showUserMessageDialog(getActivity(), getString(R.string.error), reason, null);
    }

    private TextView createLink(String text, View.OnClickListener listener) {
        TextView link = new TextView(getActivity());
        int padding = VPUtilities.dpToPx(getActivity(), 12);
        link.setPadding(0, padding, 0, 0);
        link.setText(text);
        // Adds the underline to the existing paint flags, so the text reads as a link and the
        // other flags are kept.
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setOnClickListener(listener);
        return link;
    }

    /**
     * Each child gets new params: full width, and the height of its content.
     */
    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
