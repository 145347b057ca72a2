/*
 * Opens each web-backed tray entry in turn and checks the activity it starts. That activity must
 * be VPWebViewActivity, carry the entry's label as its action bar title, load that entry's page
 * from the local server and keep the default user agent. Each web activity is finished before the
 * next entry is tried. trayItem and hasText together find the direct child of the tray container
 * whose subtree shows the label.
 */
package com.selsaria.viewerplus.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** FAQ, terms, privacy and the website open from the tray in the app's web view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class VPWebViewActivityTest {

    @Test
    public void trayWebPagesOpenInTheWebView() {
        Activity newsstand = AppHost.startToNewsstand();
        // Pairs of a tray label and the page it must load.
        String[][] pages = {{"FAQ", "http://127.0.0.1:18080/faq.html"}, {"Terms of use", "http://127.0.0.1:18080/terms.html"},
                {"Privacy", "http://127.0.0.1:18080/privacy.html"}, {"Website", "http://127.0.0.1:18080/"}};
        for (String[] page : pages) {
            trayItem(newsstand.findViewById(R.id.container), page[0]).performClick();
            Activity web = AppHost.follow();
            assertEquals(VPWebViewActivity.class, web.getClass());
            assertEquals(page[0], web.getActionBar().getTitle());
            // The label is the failure message, so a wrong page names the entry that broke.
            assertEquals(page[0], page[1], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
            // These pages fit their content and keep the web view's own user agent.
            assertEquals(new WebView(web).getSettings().getUserAgentString(),
                    ((WebView) web.findViewById(R.id.webview)).getSettings().getUserAgentString());
            // Finishes the web activity so the next pass starts again from the newsstand.
            web.finish();
        }
    }

    /**
     * Returns the first direct child of the container whose subtree shows the label, so the click
     * lands on the whole item; fails the test when no child matches.
     */
    private static View trayItem(View container, String label) {
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            View item = ((ViewGroup) container).getChildAt(i);
            if (hasText(item, label)) {
                return item;
            }
        }
        throw new AssertionError("no tray item " + label);
    }

    /**
     * Depth-first search for a TextView whose text equals the label exactly; a view that is not a
     * group and does not match returns false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
