/*
 * Exercises the newsstand reached from app start: sample issues appear, a recreated splash screen
 * opens the newsstand once, covers and the category spinner change what is shown, and the refresh
 * menu fetches the catalog again. Before each test a fresh newsstand is started and kept in a
 * field the tests share. Waits go through AppHost's polling helpers, and find walks a view tree
 * for an issue view by its label.
 */
package com.selsaria.viewerplus.application.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.selsaria.viewerplus.FAFASplashScreenActivity;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The app starts to the newsstand, which shows, browses and refreshes the content server's catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class NewsstandTest {

    /**
     * Set anew before each test by start.
     */
    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
    }

    @Test
    public void startShowsTheSampleIssues() {
        assertTrue(AppHost.texts(newsstand).toString(),
                AppHost.waitForTexts(newsstand, "Harbour Weekly March", "Harbour Weekly April", "Garden Notes Spring"));
    }

    @Test
    public void aSplashScreenTurnedWhileItStartsOpensTheNewsstandOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent matches how the system starts the app, with the splash activity as
        // its target.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, FAFASplashScreenActivity.class);
        // turned before its configuration fetch ends, the splash screen is destroyed and created again
        Robolectric.buildActivity(FAFASplashScreenActivity.class, launcher).create().recreate();
        // Waits until no thread named VPSplashConfiguration remains, so the fetches of both splash
        // instances have ended before the starts are counted.
        assertTrue(AppHost.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("VPSplashConfiguration"))));
        AppHost.idle();
        int newsstands = 0;
        // Drains every recorded started activity and counts only those whose class is the
        // newsstand; other starts are ignored.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            newsstands += started.getComponent().getClassName().equals(AppHost.NEWSSTAND) ? 1 : 0;
        }
        // One newsstand, although two splash instances were created.
        assertEquals(1, newsstands);
    }

    @Test
    public void browseCategoriesAndCovers() {
        // Waits for the catalog to load, since the cover views only exist afterwards.
        assertTrue(AppHost.waitForTexts(newsstand, "Garden Notes Spring"));
        View main = newsstand.findViewById(R.id.main_newsstand_item);
        View covers = newsstand.findViewById(R.id.vertical_cover_view);
        assertTrue(AppHost.texts(main).contains("Harbour Weekly April"));
        // Tapping a cover should show that issue in the main item view, which first showed Harbour
        // Weekly April.
        find(covers, "Garden Notes Spring").findViewById(R.id.cover).performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("Garden Notes Spring"));

        ((Spinner) newsstand.findViewById(R.id.category_spinner)).setSelection(1);
        assertTrue(AppHost.waitUntil(() -> !AppHost.texts(covers).contains("Harbour Weekly April")));
        assertTrue(AppHost.texts(covers).contains("Garden Notes Spring"));
    }

    @Test
    public void refreshFetchesTheCatalogAgain() {
        // Request line as recorded in the content server's log for a catalog fetch.
        final String catalog = "GET /catalog/valnovex";
        AppHost.waitForTexts(newsstand, "Garden Notes Spring");
        // Counting the request before the refresh gives a baseline, so any later count above it
        // proves a new fetch whatever happened before.
        final int before = Collections.frequency(ContentServer.start().log, catalog);
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(ContentServer.start().log, catalog) > before));
        assertTrue(AppHost.waitForTexts(newsstand, "Harbour Weekly March", "Garden Notes Spring"));
        // Refreshing must leave the newsstand open.
        assertFalse(newsstand.isFinishing());
    }

    /**
     * Depth-first search for the first IssueViewSmall whose texts contain the label, or null; the
     * match is the issue view itself, so the caller can look up its cover child.
     */
    private static IssueViewSmall find(View view, String label) {
        if (view instanceof IssueViewSmall && AppHost.texts(view).contains(label)) {
            return (IssueViewSmall) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            IssueViewSmall found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
