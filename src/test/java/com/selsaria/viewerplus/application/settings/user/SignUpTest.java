/*
 * Walks the sign-up form through three submissions: empty, mismatched and valid. Each submission
 * clicks the sign-in button and returns the dialog text. lines() builds the expected text from the
 * error strings, so the assertions also fix the order in which the form reports its errors.
 */
package com.selsaria.viewerplus.application.settings.user;

import static com.selsaria.viewerplus.application.settings.user.AccountTest.click;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.dialogAfter;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.lines;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.openLogin;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.string;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsaria.viewerplus.R;
import com.valnovex.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sign up from the login screen, each validation error the form checks, then success. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class SignUpTest {

    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
    }

    @Test
    public void signUpChecksEachFieldThenRegisters() {
        Activity login = openLogin(newsstand);
        click(login, "Sign up");
        // nanoTime makes the address unique for each run, so registering it cannot collide with an
        // account left by an earlier run.
        String mail = "ada" + System.nanoTime() + "@example.org";
        // With nothing filled in, the form reports the address, the empty password and the missing
        // privacy choice.
        assertEquals(lines(R.string.error_email_not_valid, R.string.error_password_not_empty, R.string.error_accept_privacy), submit(login));
        type(login, R.id.username_field, mail);
        type(login, R.id.username_confirm_field, "other@example.org");
        type(login, R.id.password_field, "secret");
        type(login, R.id.password_confirm_field, "secreT");
        // Agreeing to privacy alone still leaves the privacy error in the next dialog. It goes
        // only once the third-party radio button is also set, further down.
        login.findViewById(R.id.privacy_agree_radio_button).performClick();
        assertEquals(lines(R.string.error_email_confirm_must_match, R.string.error_password_confirm_must_match, R.string.error_accept_privacy), submit(login));
        type(login, R.id.username_confirm_field, mail);
        type(login, R.id.password_confirm_field, "secret");
        login.findViewById(R.id.privacy_thirdy_disagree_radio_button).performClick();
        assertEquals(string(R.string.sign_up_success), submit(login));
    }

    /**
     * Clicks the submit button and returns the text of the dialog it raises.
     */
    private static String submit(Activity activity) {
        return dialogAfter(() -> activity.findViewById(R.id.sign_in_button).performClick());
    }
}
