/*
 * Robolectric test that starts the app at the newsstand, turns on the contentsLocalization
 * configuration entry, and opens Settings from the tray. It checks the listed rows, then walks
 * into the language screen and the FAQ web view. The private helpers search the view tree
 * depth-first, in child order: findList finds the first ListView, withText the first TextView with
 * exactly the given text, and trayItem climbs from a label to its tray item view. clickRow uses
 * these helpers to tap a list row. The configuration map is kept in a field so that the @After
 * method can switch the flag off again.
 */
package com.selsaria.viewerplus.application.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.TrayTest;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.valnovex.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** Settings from the tray, with the contents language chosen on its own screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class VPPreferenceActivityTest {

    /**
     * Configuration map of the contentsLocalization entry, set during the test; it stays null if
     * the test fails before fetching it, which restore checks.
     */
    private Map<String, Object> localization;

    @After
    public void restore() {
        if (localization != null) {
            // Puts back "false" on the flag that the test turned on.
            localization.put("enabled", "false");
        }
    }

    @Test
    public void settingsListTheRowsAndChooseTheContentsLanguage() throws Exception {
        Activity newsstand = AppHost.startToNewsstand();
        localization = TrayTest.configuration("contentsLocalization");
        // Set before Settings is opened, since the expected rows include "Contents language".
        localization.put("enabled", "true");
        ViewGroup tray = (ViewGroup) newsstand.findViewById(R.id.container);
        // shown is false because the drawer is not opened here, so the label need not be visible;
        // the click goes to the enclosing tray item view, not the label.
        trayItem(withText(tray, "Settings", false)).performClick();
        Activity settings = AppHost.follow();
        // The screen's texts serve as the failure message.
        assertTrue(AppHost.texts(settings).toString(), AppHost.waitForTexts(settings, "Account", "Log in or sign up",
                "Contents language", "Automatic", "FAQ", "Terms of use", "Privacy", "Version", "1.0"));
        AppHost.screenshot(settings, "target/settings.png");

        clickRow(settings, "Contents language");
        Activity language = AppHost.follow();
        assertEquals(VPLanguageSelectionActivity.class, language.getClass());
        ListView languages = findList(language.getWindow().getDecorView());
        assertEquals("Automatic", ((TextView) languages.getChildAt(0)).getText().toString());
        // Taps the first row, "Automatic", with position 0 and id 0.
        languages.performItemClick(languages.getChildAt(0), 0, 0);
        assertTrue(language.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
        // Picking the first row stores DEFAULT, read back with the settings activity as context.
        assertEquals(VPUserPreference.VPLanguage.DEFAULT, VPUserPreference.getContentsLanguage(settings));

        clickRow(settings, "FAQ");
        Activity faq = AppHost.follow();
        assertEquals(VPWebViewActivity.class, faq.getClass());
        assertEquals("FAQ", faq.getActionBar().getTitle());
    }

    /** Taps the preference row showing the text. */
    private static void clickRow(Activity settings, String text) {
        ListView list = findList(settings.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text, true) != null) {
                // Child indexes count only on-screen rows, so the adapter position adds the first
                // visible one: if that is 3 and the match is child 1, position 4 is clicked.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                // Lets queued work run before the caller follows the started activity.
                AppHost.idle();
                return;
            }
        }
        // Only visible rows are searched, so an off-screen row also ends up here.
        throw new AssertionError("no row " + text);
    }

    /**
     * Returns the first ListView in depth-first order, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * When shown is true, a matching TextView that is not visible is skipped and the search goes
     * on.
     */
    private static View withText(View view, String text, boolean shown) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && (!shown || view.isShown())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text, shown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View trayItem(View label) {
        View view = label;
        // Walks up parents until reaching a tray item view; the label must sit inside one.
        while (!(view instanceof com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
