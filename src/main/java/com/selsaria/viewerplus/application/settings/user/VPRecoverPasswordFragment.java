/*
 * Builds a one-field form in code, checks the typed e-mail, then hands a prepared message to
 * whatever mail app handles a mailto address. The fragment creates its views in onCreateView and
 * keeps only the input field. onResume sets the action bar title, and the send button triggers
 * onRecoverPassword. That method stops at the first failing check (address format, then configured
 * support address) and shows an error dialog. Otherwise it starts the mail app and leaves the
 * form, or it shows an error when no app can take the request.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;

/**
 * Password recovery. The user management server has no recovery call, so the request goes by
 * e-mail to the support address of the configuration (contacts.supportMail), with the account's
 * e-mail and the app name; support answers the user.
 */
public class VPRecoverPasswordFragment extends VPBaseFragment {

    private static final Logger log = LoggerFactory.getLogger(VPRecoverPasswordFragment.class);

    private static final String TITLE_RECOVER_PASSWORD = "Recover password";
    private static final String TEXT_EXPLANATION = "Enter the e-mail of your account. A request to reset the password "
            + "will be prepared for our support team, who will reply to that address.";
    private static final String HINT_USERNAME = "E-mail";
    private static final String LABEL_SEND = "Send request";
    private static final String MAIL_SUBJECT = "Password recovery";
    private static final String ERROR_NO_SUPPORT_MAIL = "Password recovery is not available. Please contact the publisher.";
    private static final String ERROR_NO_MAIL_APP = "No e-mail app is available to send the request.";

    private EditText mUsernameField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // 16 dp converted to pixels with the screen density, rounded; at a density of 2.0 this
        // gives 32 px of padding on every side.
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);

        TextView explanation = new TextView(activity);
        explanation.setText(TEXT_EXPLANATION);
        form.addView(explanation);

        mUsernameField = new EditText(activity);
        mUsernameField.setHint(HINT_USERNAME);
        mUsernameField.setSingleLine(true);
        // The e-mail variation asks the keyboard for an address layout; the text is still checked
        // in onRecoverPassword.
        mUsernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(mUsernameField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button sendButton = new Button(activity);
        sendButton.setText(LABEL_SEND);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecoverPassword();
            }
        });
        form.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The form is wrapped so it can scroll when the keyboard or a small screen leaves too
        // little height for it.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(form);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, so the title comes back whenever this fragment returns to the
        // front; skipped when the activity has no action bar.
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(TITLE_RECOVER_PASSWORD);
        }
    }

    /**
     * Called when the user taps the send button.
     */
    protected void onRecoverPassword() {
        String username = mUsernameField.getText().toString().trim();
        // The whole string must match the platform e-mail pattern; an empty field fails here and
        // only the generic error dialog is shown.
        if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            showUserMessageDialog(getActivity(), getString(R.string.error), getString(R.string.error_email_not_valid), null);
            return;
        }

        VPConfigurationElement supportMail = VPApplication.getInstance().getVPConfiguration().getValueForKey("contacts.supportMail");
        // Three failing cases give the same message: the key is absent, its value is null, or its
        // value is an empty string.
        if (supportMail == null || supportMail.stringValue() == null || supportMail.stringValue().isEmpty()) {
            log.warn("no contacts.supportMail configured");
            showUserMessageDialog(getActivity(), getString(R.string.error), ERROR_NO_SUPPORT_MAIL, null);
            return;
        }

        // Three lines: the subject text, the app name under its label, and the typed address under
        // the field hint.
        String body = MAIL_SUBJECT + "\n"
                + getString(R.string.email_app_name) + " : " + getString(R.string.app_name) + "\n"
                + HINT_USERNAME + " : " + username + "\n";

        // SENDTO with a mailto URI limits the choice to apps that handle mail addresses, and the
        // support address is the only recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportMail.stringValue(), null));
        // The subject is the app name, " - " and the subject text.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + MAIL_SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // If no app handles the intent, this throws before the next line, so the form stays
            // open and the catch shows the error.
            startActivity(intent);
            // Leaves the form once the mail app has been started.
            getActivity().onBackPressed();
        } catch (ActivityNotFoundException e) {
            log.warn("no mail app: " + e);
            showUserMessageDialog(getActivity(), getString(R.string.error), ERROR_NO_MAIL_APP, null);
        }
    }
}
