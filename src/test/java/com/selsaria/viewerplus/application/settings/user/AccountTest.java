/*
 * Robolectric test of the account screen, plus static helpers shared with other account and
 * purchase tests. Each test starts at the newsstand. logIn registers a fresh user on the content
 * server over HTTP, opens the login screen through the tray, types the credentials, and then calls
 * back so the newsstand gets the result and resumes. The view helpers search depth-first by text
 * or by predicate. restart clears the VPConfiguration singleton and builds a new VPApplication
 * over the existing base context, and restartWithStore first writes a store name into the package
 * meta-data.
 */
package com.selsaria.viewerplus.application.settings.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.widget.DrawerLayout;

import org.robolectric.RuntimeEnvironment;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.valnovex.host.AppHost;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.valnovex.host.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

/** The account screen and logout, from the tray's login row; helpers of the account and purchase tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class AccountTest {

    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
    }

    @Test
    public void accountShowsTheUserAndLogsOut() {
        // Logs in first, so the tray shows the user row clicked below instead of the login row.
        String mail = logIn(newsstand);
        tray(newsstand);
        newsstand.findViewById(R.id.container_hello_user).performClick();
        Activity account = AppHost.follow();
        assertTrue(AppHost.texts(account).toString(), AppHost.waitForTexts(account, mail, string(R.string.pref_logout)));
        clickPreference(account, string(R.string.pref_logout));
        // Waits for the account screen to finish and resumes the newsstand, so the tray reflects
        // the logout.
        back(newsstand, account);
        assertTrue(tray(newsstand).contains(string(R.string.login)));
        assertTrue(!VPApplication.getInstance().getUserManager().isUserLoggedIn());
        // Logging out leaves the login_manager preferences empty.
        assertTrue(newsstand.getSharedPreferences("login_manager", 0).getAll().isEmpty());
    }

    /** Logs a new user in through the tray's login row; returns its e-mail. */
    public static String logIn(Activity newsstand) {
        // A fresh user for each call, so repeated runs do not clash on the server.
        String mail = register();
        Activity login = openLogin(newsstand);
        type(field(login, "E-mail"), mail);
        type(field(login, "Password"), "secret");
        click(login, "Log in");
        // Hands the login result back to the newsstand and resumes it before the caller goes on.
        back(newsstand, login);
        return mail;
    }

    /** Opens the newsstand's tray; returns its texts. */
    public static List<String> tray(Activity newsstand) {
        ((DrawerLayout) newsstand.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        // the drawer slides in as frames are drawn
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Each poll draws the decor view into a 1x1 bitmap to advance the slide, until the tray is
        // shown.
        assertTrue(AppHost.waitUntil(() -> {
            newsstand.getWindow().getDecorView().draw(frame);
            return newsstand.findViewById(R.id.tray).isShown();
        }));
        return AppHost.texts(newsstand.findViewById(R.id.tray));
    }

    /** Opens the login screen from the tray's login row. */
    public static Activity openLogin(Activity newsstand) {
        tray(newsstand);
        newsstand.findViewById(R.id.container_login_default).performClick();
        return AppHost.follow();
    }

    /** The message of the dialog the action leads to. */
    public static String dialogAfter(Runnable action) {
        // Remembers the dialog already present, so an older one still showing is not taken for the
        // new one.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Only a new, showing VPUserMessageDialog counts.
        assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof VPUserMessageDialog));
        // Trimmed, so leading and trailing whitespace in the message does not affect comparisons.
        return ((VPUserMessageDialog) ShadowDialog.getLatestDialog()).getTextView().getText().toString().trim();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Joins the strings with newlines; the final trim drops the trailing one, e.g. two ids give
     * "A\nB" and no ids give "".
     */
    public static String lines(int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(string(id)).append("\n");
        }
        return b.toString().trim();
    }

    public static void type(Activity activity, int id, String text) {
        type((EditText) activity.findViewById(id), text);
    }

    public static void type(EditText field, String text) {
        field.setText(text);
    }

    public static EditText field(Activity activity, String hint) {
        // String.valueOf turns a null hint into "null", so fields without a hint never match a
        // real hint; the first match in depth-first order wins.
        return (EditText) find(activity.getWindow().getDecorView(), v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    /** Registers a new user with the server, as another device would; returns its e-mail (password "secret"). */
    public static String register() {
        // nanoTime makes the address unique for each call within the run.
        String mail = "u" + System.nanoTime() + "@example.org";
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ContentServer.BASE + "/user/register").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The address is URL-encoded because "@" is not allowed raw in a form body.
            c.getOutputStream().write(("username=" + URLEncoder.encode(mail, "UTF-8") + "&password=secret").getBytes(StandardCharsets.UTF_8));
            // Reading the response code sends the request; any status other than 200 fails the
            // test.
            assertEquals(200, c.getResponseCode());
        } catch (IOException e) {
            // Network failures become assertion failures, so the test fails rather than erroring
            // with a checked exception.
            throw new AssertionError(e);
        }
        return mail;
    }

    /** Waits until the child finishes, then hands its result to the caller (when it asked for one) and resumes it, as Android does. */
    public static void back(Activity caller, Activity child) {
        assertTrue(AppHost.waitUntil(child::isFinishing));
        // This takes the caller's next for-result start off the shadow's queue; a result is
        // delivered only when such a start exists.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        if (request != null) {
            shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        // Pausing and then resuming the caller mirrors its return to the foreground, so its
        // onResume work runs again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(caller);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(caller);
        AppHost.idle();
    }

    /** Starts the app again, as after a new launch: a new application object over the same storage. */
    public static Activity restart() {
        // a new process builds its configuration anew
        ReflectionHelpers.setStaticField(VPConfiguration.class, "mInstance", null);
        Application next = new VPApplication();
        // Attaches the new application to the current base context, so it sees the same files and
        // preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        next.onCreate();
        return AppHost.startToNewsstand();
    }

    /** Starts the app again with the store the manifest's meta-data names, where VPConfiguration reads it. */
    public static Activity restartWithStore(String store) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the store into the app's meta-data; restart then clears the configuration
        // instance so that it is read again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("store", store);
        return restart();
    }

    /** Drops the configuration of a store test, so that the next start reads the manifest again. */
    public static void forgetStore() {
        ReflectionHelpers.setStaticField(VPConfiguration.class, "mInstance", null);
    }

    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // On failure, the message lists the texts the activity shows.
        assertTrue(text + " in " + AppHost.texts(activity), view != null);
        view.performClick();
        AppHost.idle();
    }

    /** Taps the row of the preference list that shows the text. */
    public static void clickPreference(Activity activity, String text) {
        // Looks up the list by the platform's list id, as a preference screen uses it.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // Adds the first visible position to the child index, as clickRow does, because
                // child indexes count only on-screen rows.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError(text + " in " + AppHost.texts(activity));
    }

    public static View find(View view, String text) {
        // Matches only a TextView whose whole text equals the given text.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    public static View find(View view, Predicate<View> which) {
        // Tests the root before its children, so an outer match wins over one nested inside it.
        if (which.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
