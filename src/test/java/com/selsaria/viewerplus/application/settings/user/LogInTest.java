/*
 * Drives the login screen through the shared AccountTest helpers, then restarts the app to check
 * that the session survives and is renewed. register() supplies the address, and the test relies
 * on "secret" being its password. A wrong password must raise the bad-credentials dialog, and the
 * right one must put the address in the tray. The restart check compares the user manager and the
 * server's count of login posts before and after, so both are captured before restart is called.
 */
package com.selsaria.viewerplus.application.settings.user;

import static com.selsaria.viewerplus.application.settings.user.AccountTest.back;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.click;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.dialogAfter;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.field;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.openLogin;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.register;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.restart;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.string;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.tray;
import static com.selsaria.viewerplus.application.settings.user.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.valnovex.host.ContentServer;

import com.valnovex.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Log in from the tray, kept and renewed at the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class LogInTest {

    /**
     * Reassigned by restart, so the tray checks after it look at the new newsstand instance.
     */
    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
    }

    @Test
    public void logInShowsTheUserInTheTrayAndRenewsAtTheNextStart() {
        String mail = register();
        Activity login = openLogin(newsstand);
        type(field(login, "E-mail"), mail);
        type(field(login, "Password"), "wrong");
        // dialogAfter returns the text of the dialog the click raises, so the wrong password must
        // yield exactly the bad-credentials string.
        assertEquals(string(R.string.bad_credentials), dialogAfter(() -> click(login, "Log in")));
        type(field(login, "Password"), "secret");
        click(login, "Log in");
        back(newsstand, login);
        assertTrue(tray(newsstand).toString(), tray(newsstand).contains(mail));

        // Captured before the restart: the old manager proves a new one was built, and its token
        // is the value the renewal must replace.
        AbstractVPUserManager before = VPApplication.getInstance().getUserManager();
        // Baseline count of login posts, which the renewal after the restart must exceed.
        int logins = Collections.frequency(ContentServer.start().log, "POST /user/login");
        newsstand = restart();
        AbstractVPUserManager after = VPApplication.getInstance().getUserManager();
        assertTrue(after != before && after.isUserLoggedIn());
        assertTrue(tray(newsstand).contains(mail));
        String token = before.getUser().getSessionToken();
        // The renewal may not have finished when restart returns, so waitUntil polls until the
        // server has seen another login post and the new manager holds a token that differs from
        // the old one.
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(ContentServer.start().log, "POST /user/login") > logins
                && !token.equals(after.getUser().getSessionToken())));
    }
}
