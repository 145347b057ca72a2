/*
 * Starts the newsstand and refreshes the catalog until the bottom banner shows. It then sends the
 * app to the background by pausing and stopping the activity and trimming memory with
 * TRIM_MEMORY_UI_HIDDEN. The events stored in the vp_tracker2 preferences must then hold the
 * section, catalog update and banner view records. A second VPTracker2 persisting on the same
 * application must leave that stored text unchanged.
 */
package com.selsaria.viewerplus.core.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.selsaria.viewerplus.R;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Collections;
import java.util.List;

/** The tracker records the app's events and persistState keeps them when the app goes to the background. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class TrackerTest {

    @Test
    public void backgroundPersistsTheTrackedEvents() {
        final Activity newsstand = AppHost.startToNewsstand();
        AppHost.waitForTexts(newsstand, "Garden Notes Spring");
        final List<String> log = ContentServer.start().log;
        // Snapshot of the catalog fetches made during start-up, so the wait below needs the
        // refresh's own fetch.
        final int catalogs = Collections.frequency(log, "GET /catalog/valnovex");
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(log, "GET /catalog/valnovex") > catalogs));
        assertTrue(AppHost.waitUntil(() -> newsstand.findViewById(R.id.catalog_bottom_banner).isShown()));
        // the app goes to the background
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(newsstand);
        instrumentation.callActivityOnStop(newsstand);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Lets the work queued by the pause, stop and trim run before the preferences are read.
        AppHost.idle();

        // (app_open and app_foreground hang on counters that outlive a test in this process)
        String saved = events();
        // Plain substring checks pin the leading fields of each record. The banner's params go
        // through a regex whose (?s) lets .* span line breaks and which accepts either set, spring
        // or summer.
        assertTrue(saved, saved.contains("{\"name\":\"section_open\",\"section\":\"ISSUE_CATALOG\"")
                && saved.contains("{\"name\":\"catalog_update\",\"section\":\"ISSUE_CATALOG\",\"state\":\"START\"")
                && saved.contains("{\"name\":\"banner_view\",\"section\":\"ISSUE_CATALOG\",\"state\":\"PUNCTUAL\"")
                && saved.matches("(?s).*\"params\":\\{\"set\":\"(spring|summer)\",\"banner\":\"bottom\",\"type\":\"CATALOG_BOTTOM_TALL\"}.*"));
        new VPTracker2(RuntimeEnvironment.getApplication()).persistState();
        AppHost.idle();
        // Equality shows that persisting from the fresh tracker changed nothing already stored.
        assertEquals(saved, events());
    }

    private static String events() {
        // Returns an empty string when nothing has been saved under "events".
        return RuntimeEnvironment.getApplication().getSharedPreferences("vp_tracker2", Context.MODE_PRIVATE).getString("events", "");
    }
}
