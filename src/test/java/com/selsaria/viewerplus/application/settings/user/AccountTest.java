package com.selsaria.viewerplus.application.settings.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.widget.DrawerLayout;

import org.robolectric.RuntimeEnvironment;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.valnovex.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10: sign up, log in, recover password, account and logout, from the newsstand's tray. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class AccountTest {

    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
    }

    @Test
    public void signUpChecksEachFieldThenRegisters() {
        Activity login = openLogin();
        click(login, "Sign up");
        String mail = "ada" + System.nanoTime() + "@example.org";
        assertEquals(lines(R.string.error_email_not_valid, R.string.error_password_not_empty, R.string.error_accept_privacy), submit(login));
        type(login, R.id.username_field, mail);
        type(login, R.id.username_confirm_field, "other@example.org");
        type(login, R.id.password_field, "secret");
        type(login, R.id.password_confirm_field, "secreT");
        login.findViewById(R.id.privacy_agree_radio_button).performClick();
        assertEquals(lines(R.string.error_email_confirm_must_match, R.string.error_password_confirm_must_match, R.string.error_accept_privacy), submit(login));
        type(login, R.id.username_confirm_field, mail);
        type(login, R.id.password_confirm_field, "secret");
        login.findViewById(R.id.privacy_thirdy_disagree_radio_button).performClick();
        assertEquals(string(R.string.sign_up_success), submit(login));
    }

    private Activity openLogin() {
        ((DrawerLayout) newsstand.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        AppHost.idle();
        newsstand.findViewById(R.id.container_login_default).performClick();
        return AppHost.follow();
    }

    private String submit(Activity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.sign_in_button).performClick();
        assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof VPUserMessageDialog));
        return ((VPUserMessageDialog) ShadowDialog.getLatestDialog()).getTextView().getText().toString().trim();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String lines(int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(string(id)).append("\n");
        }
        return b.toString().trim();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue(text + " in " + AppHost.texts(activity), view != null);
        view.performClick();
        AppHost.idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
