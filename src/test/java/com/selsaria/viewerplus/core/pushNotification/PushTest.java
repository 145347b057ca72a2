/*
 * Sends a push message through the GCM host helper to a running newsstand and checks the one
 * notification it posts. Its title and text must match, its content intent must carry
 * EXTRA_OPEN_PUSH, and firing that intent must open the newsstand. A pause and resume of that
 * activity must then leave exactly one push_open_app event in the tracker's persisted events.
 */
package com.selsaria.viewerplus.core.pushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.selsaria.viewerplus.core.VPApplication;
import com.valnovex.host.AppHost;
import com.valnovex.host.GcmPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** A push message shows a notification; opening it starts the newsstand with EXTRA_OPEN_PUSH. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class PushTest {

    @Test
    public void pushShowsANotificationThatOpensTheNewsstand() throws Exception {
        AppHost.startToNewsstand();
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        GcmPush.send("title", "Harbour Weekly", "message", "The April issue is out");
        // Waits rather than asserting at once; the count must be exactly one, so a duplicate
        // notification fails too.
        assertTrue(AppHost.waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Harbour Weekly", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The April issue is out", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Reads the intent saved inside the PendingIntent; the false default makes a missing extra
        // fail.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra(VPGCMBaseIntentService.EXTRA_OPEN_PUSH, false));
        n.contentIntent.send();
        Activity opened = AppHost.follow();
        assertEquals(AppHost.NEWSSTAND, opened.getClass().getName());
        // Leaving the newsstand and coming back does not count as another opening by push.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(opened);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(opened);
        // Persisting writes the tracked events to the vp_tracker2 preferences under "events",
        // which are read next.
        VPApplication.getInstance().getVPTracker2().persistState();
        String events = RuntimeEnvironment.getApplication().getSharedPreferences("vp_tracker2", Context.MODE_PRIVATE)
                .getString("events", "");
        // A limit of -1 keeps trailing empty parts, so the number of pieces minus one counts every
        // occurrence, even one at the very end: "x push_open_app" splits into two parts, giving 1.
        assertEquals(1, events.split("push_open_app", -1).length - 1);
    }
}
