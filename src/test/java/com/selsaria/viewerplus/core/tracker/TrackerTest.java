package com.selsaria.viewerplus.core.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** Issue 11: the tracker records the app's events and persistState keeps them when the app goes to the background. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class TrackerTest {

    @Test
    public void backgroundPersistsTheTrackedEvents() {
        Activity newsstand = AppHost.startToNewsstand();
        AppHost.waitForTexts(newsstand, "Garden Notes Spring");
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(newsstand);
        instrumentation.callActivityOnStop(newsstand);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        AppHost.idle();

        String saved = events();
        assertTrue(saved, saved.contains("{\"name\":\"app_open\"") && saved.contains("{\"name\":\"app_foreground\",\"state\":\"START\"")
                && saved.contains("{\"name\":\"section_open\",\"section\":\"ISSUE_CATALOG\""));
        new VPTracker2(RuntimeEnvironment.getApplication()).persistState();
        AppHost.idle();
        assertEquals(saved, events());
    }

    private static String events() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vp_tracker2", Context.MODE_PRIVATE).getString("events", "");
    }
}
