/*
 * Collects sign-up data from a form, checks it locally and passes it to the application's user
 * manager, then reacts to the manager's success or failure callback. The sign-in button first
 * checks connectivity, then onSignIn reads every field, builds a single error text from all failed
 * rules and, only when none failed, shows a wait dialog and sends the values as name/value pairs.
 * The listener created in onCreate is registered in onResume and removed in onPause, so this
 * fragment only listens while resumed. On success the catalog is fetched again before the wait
 * dialog closes and a confirmation dialog finishes the activity; on failure the manager's reason
 * is shown.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSignInEventListener;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPSignInFragment extends VPBaseFragment {
    //region VARS

    private static final Logger log = LoggerFactory.getLogger(VPSignInFragment.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    /**
     * Application-wide user manager taken in onCreate; it performs the sign-in request and calls
     * back the listeners registered with it.
     */
    protected AbstractVPUserManager loginManager;
    /**
     * Forwards the manager's callbacks to the protected onSignInSuccess and onSignInFail, so
     * subclasses can override the handling; the same instance must be passed to add and remove.
     */
    private OnSignInEventListener mOnSignInEventListener;
    private EditText mUsernameField;
    private EditText mUsernameConfirmField;
    private EditText mPasswordField;
    private EditText mPasswordConfirmField;
    /**
     * Two agree/disagree pairs: validation only requires one button of each pair to be checked,
     * while the agree button alone decides the value sent.
     */
    private RadioButton mPrivacyAgree;
    private RadioButton mPrivacyDisagree;
    private RadioButton mPrivacyThirdyAgree;
    private RadioButton mPrivacyThirdyDisagree;
    /**
     * Optional; sent exactly as typed, including an empty string.
     */
    private EditText mCouponField;

    //endregion

    //region LIFECYCLE METHODS

    /**
     * Fragment.onCreate()
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with loginManager and the listener, across configuration changes;
        // views are still recreated in onCreateView, so the field references are refreshed there.
        setRetainInstance(true);

        // get references to other objects
        loginManager = VPApplication.getInstance().getUserManager();

        // create event listeners
        mOnSignInEventListener = new OnSignInEventListener() {
            @Override
            public void onSignInSuccess(String message) {
                VPSignInFragment.this.onSignInSuccess(message);
            }

            @Override
            public void onSignInFail(String reason) {
                VPSignInFragment.this.onSignInFail(reason);
            }
        };
    }

    /**
     * Fragment.onCreateView()
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View mainView = inflater.inflate(R.layout.dialog_sign_in, container, false);

        mUsernameField = (EditText) mainView.findViewById(R.id.username_field);
        mUsernameConfirmField = (EditText) mainView.findViewById(R.id.username_confirm_field);
        mPasswordField = (EditText) mainView.findViewById(R.id.password_field);
        mPasswordConfirmField = (EditText) mainView.findViewById(R.id.password_confirm_field);
        mPrivacyAgree = (RadioButton) mainView.findViewById(R.id.privacy_agree_radio_button);
        mPrivacyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_disagree_radio_button);
        mPrivacyThirdyAgree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_agree_radio_button);
        mPrivacyThirdyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_disagree_radio_button);
        mCouponField = (EditText) mainView.findViewById(R.id.coupon_field);

        // Sign in button
        Button signInButton = (Button) mainView.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("onClick sign in");

                // With no connection the form is neither validated nor sent; only a long toast
                // appears.
                if (!VPUtilities.isConnectionAvailable()) {
                    VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
                } else {
                    onSignIn();
                }
            }
        });

        // Privacy link
        TextView privacyLink = (TextView) mainView.findViewById(R.id.privacy_link);
        // OR keeps the existing paint flags and adds underlining so the text reads as a link.
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("onClick privacy link");
                String dialogTitle  = getResources().getString(R.string.privacy);
                String userMessage  = getResources().getString(R.string.privacy_text);
                VPUserMessageDialog dialog = new VPUserMessageDialog(getActivity(), dialogTitle, userMessage, null);
                // Lets the long privacy text scroll inside the dialog's text view, aligned left;
                // the null listener means nothing happens on dismiss.
                dialog.getTextView().setMovementMethod(new ScrollingMovementMethod());
                dialog.getTextView().setScrollbarFadingEnabled(true);
                dialog.getTextView().setGravity(Gravity.LEFT);
                dialog.show();
            }
        });

        return mainView;
    }

    /**
     * Fragment.onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // events
        loginManager.addOnSignInEventListener(mOnSignInEventListener);

        // The action bar can be null when the activity's theme has none, hence the check.
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_registration);
        }
    }

    /**
     * Fragment.onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // remove events
        loginManager.removeOnSignInEventListener(mOnSignInEventListener);
    }

    //endregion

    //region USERMANAGER METHODS

    /**
     * Called when the user taps the Sign Up Button
     */
    private void onSignIn() {
        log.verb("onSignIn");

        // Get field values
        String usernameValue = mUsernameField.getText().toString();
        String usernameConfirmValue = mUsernameConfirmField.getText().toString();
        String passwordValue = mPasswordField.getText().toString();
        String passwordConfirmValue = mPasswordConfirmField.getText().toString();

        // True when either button of the first pair is selected, i.e. the question was answered;
        // choosing "disagree" still passes validation.
        Boolean privacyIsChecked = mPrivacyAgree.isChecked() || mPrivacyDisagree.isChecked();
        Boolean privacy3rdIsChecked = mPrivacyThirdyAgree.isChecked() || mPrivacyThirdyDisagree.isChecked();

        // Boolean.toString gives "true" or "false", which is the text sent for the privacy
        // parameters.
        Boolean isPrivacyAccepted = mPrivacyAgree.isChecked();
        Boolean isPrivacyThirdyAccepted = mPrivacyThirdyAgree.isChecked();
        log.debug("valori " + isPrivacyAccepted.toString() + ", " + isPrivacyThirdyAccepted.toString());


        String couponValue = mCouponField.getText().toString();

        // Validate form and report errors
        String formErrorMessage = "";
        // Each failing rule appends its message and a newline, so all problems appear together; an
        // invalid e-mail plus an empty password yields two lines. An empty e-mail also fails here.
        if (!isValidMail(usernameValue))
            formErrorMessage += getResources().getString(R.string.error_email_not_valid) + "\n";
        if (!usernameValue.equals(usernameConfirmValue))
            formErrorMessage += getResources().getString(R.string.error_email_confirm_must_match) + "\n";
        // Only the exact empty string is rejected; a password made of spaces passes.
        if (passwordValue.equals(""))
            formErrorMessage += getResources().getString(R.string.error_password_not_empty) + "\n";
        if (!passwordValue.equals(passwordConfirmValue))
            formErrorMessage += getResources().getString(R.string.error_password_confirm_must_match) + "\n";
        // One message covers either pair being left unanswered.
        if (!privacyIsChecked || !privacy3rdIsChecked)
            formErrorMessage += getResources().getString(R.string.error_accept_privacy) + "\n";

        // An empty accumulator is the only signal that every rule passed.
        if (formErrorMessage.isEmpty()) {
            // Data validation OK

            // prepare data for webservice call
            List<NameValuePair> parameters = new ArrayList<>();
            // Keys and values handed to the manager in the order username, password, privacy,
            // privacy3rd, coupon.
            parameters.add(new BasicNameValuePair("username", usernameValue));
            parameters.add(new BasicNameValuePair("password", passwordValue));
            parameters.add(new BasicNameValuePair("privacy", isPrivacyAccepted.toString()));
            parameters.add(new BasicNameValuePair("privacy3rd", isPrivacyThirdyAccepted.toString()));
            parameters.add(new BasicNameValuePair("coupon", couponValue));

            // call the log in method
            showWaitDialog(getActivity(), false);
            // The wait dialog shown just before stays up until onSignInSuccess's fetch callback or
            // onSignInFail dismisses it.
            loginManager.signIn(parameters);

        } else {
            // Data validation FAIL, show error message
            log.debug("Form data validation fail!");
            String dialogTitle = getResources().getString(R.string.error);
            // The null listener leaves the form open so the user can correct it.
            showUserMessageDialog(getActivity(), dialogTitle, formErrorMessage, null);
        }
    }

    /**
     * Called when the singIn Success
     */
    protected void onSignInSuccess(String message) {
        // The wait dialog from onSignIn stays visible during the catalog refetch; the registration
        // tracking call runs right after the fetch starts, not after it completes.
        log.verb("onSignInSuccess");

        // Once the signIn operation has been completed we must download
        // the Catalog again in order to detect Subscriptions etc
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                // The DownloadResult is not inspected, so the success dialog appears whatever the
                // fetch outcome.
                dismissWaitDialog();

                // Show description dialog
                String dialogTitle = getResources().getString(R.string.sign_up);
                String dialogMessage = getResources().getString(R.string.sign_up_success);
                // The manager's message is appended on its own line only when it is non-null and
                // non-empty.
                if (message != null && !message.isEmpty()) {
                    dialogMessage += "\n" + message;
                }
                showUserMessageDialog(getActivity(), dialogTitle, dialogMessage, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the success dialog finishes the hosting activity, closing the
                        // sign-up screen.
                        getActivity().finish();
                    }
                });
            }
        });

        // Track user registration
        VPApplication.getInstance().getVPTracker2().trackUserRegistration();
    }

    /**
     * Called when the signIn Fails
     */
    protected void onSignInFail(String reason) {
        log.verb("onSignInFail");

        // The wait dialog is closed before the error dialog appears; the reason is shown
        // unchanged.
        dismissWaitDialog();

        // Show Error dialog
        String dialogTitle = getResources().getString(R.string.error);
        showUserMessageDialog(getActivity(), dialogTitle, reason, null);
    }

    //endregion

    //region UTILITIES

    /**
     * Return true if the passed string is a valid e-mail else false
     */
    private boolean isValidMail(String mailAddress) {
        // Pattern.matcher throws on a null input, so null is rejected first.
        if (mailAddress == null) return false;

        return Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches();
    }

    //endregion
}
