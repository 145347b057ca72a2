/*
 * Opens password recovery from the login screen and checks that a malformed address is refused
 * with the invalid-email dialog. It then sends a well-formed address and inspects the mail intent
 * that starts. The intent must be a SENDTO addressed to the support address, with the typed
 * address in its body.
 */
package com.selsaria.viewerplus.application.settings.user;

import static com.selsaria.viewerplus.application.settings.user.AccountTest.click;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.dialogAfter;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.field;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.openLogin;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.string;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;

import com.selsaria.viewerplus.R;

import com.valnovex.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Password recovery, reached from the login screen, writes to the support address. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class RecoverPasswordTest {

    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
    }

    @Test
    public void recoverPasswordWritesToSupport() {
        Activity login = openLogin(newsstand);
        click(login, "Forgot your password?");
        // The address has no at-sign, so the form must reject it before any intent starts.
        type(field(login, "E-mail"), "ada.example.org");
        assertEquals(string(R.string.error_email_not_valid), dialogAfter(() -> click(login, "Send request")));
        type(field(login, "E-mail"), "ada@example.org");
        click(login, "Send request");
        // Robolectric records started activities instead of launching them; the next one recorded
        // here is the mail intent that the send request produced.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart drops the mailto scheme, which leaves only the recipient to
        // compare.
        assertEquals("support@example.org", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ada@example.org"));
    }
}
