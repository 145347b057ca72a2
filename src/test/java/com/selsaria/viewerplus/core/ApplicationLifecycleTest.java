package com.selsaria.viewerplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** The application tells the foreground from the background by the starts and stops of its activities. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class ApplicationLifecycleTest {

    @Test
    public void aDialogOverTheNewsstandStillLetsTheAppGoToTheBackground() {
        ContentServer.start();
        Activity splash = AppHost.launch("com.selsaria.viewerplus.FAFASplashScreenActivity");
        Activity newsstand = AppHost.follow();
        assertEquals(AppHost.NEWSSTAND, newsstand.getClass().getName());
        AppHost.waitForTexts(newsstand, "Garden Notes Spring");
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // the finished splash screen is stopped, as on a device
        instrumentation.callActivityOnPause(splash);
        instrumentation.callActivityOnStop(splash);
        assertTrue(VPApplication.isApplicationInForeground());
        // a dialog-themed activity over the newsstand pauses it and, when it closes, resumes it
        instrumentation.callActivityOnPause(newsstand);
        instrumentation.callActivityOnResume(newsstand);
        // then home
        instrumentation.callActivityOnPause(newsstand);
        instrumentation.callActivityOnStop(newsstand);
        assertFalse(VPApplication.isApplicationInForeground());
    }
}
