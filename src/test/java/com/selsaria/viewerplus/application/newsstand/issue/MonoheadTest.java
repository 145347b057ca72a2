/*
 * Starts the app with the NEWSSTAND_FRAGMENT_CLASS meta-data naming FragmentKiosk, so the
 * newsstand is built as the kiosk with issue cards. A tap on the April card's cover opens a
 * dialog. The dialog must list the magazine's name with both of its issues, and not the issue of
 * the other magazine.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.FragmentKiosk;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** All the issues of a magazine (showMonohead), from a card of the kiosk newsstand that the manifest's meta-data names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonoheadTest {

    @Test
    public void aCoverShowsAllTheIssuesOfItsMagazine() throws Exception {
        // The reset comes first so that statics left by earlier tests, such as the newsstand's
        // application, do not reach this start.
        IssueActionsTest.newProcess();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data is changed on the package info Robolectric keeps, before the newsstand
        // starts, so the first screen already uses the kiosk fragment.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo
                .metaData.putString("it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS", FragmentKiosk.class.getName());
        Activity newsstand = AppHost.startToNewsstand();
        boolean shown = AppHost.waitForTexts(newsstand, "Harbour Weekly April", "Garden Notes Spring");
        // The screenshot is taken before the assertion, so the image exists even when the labels
        // never appeared.
        AppHost.screenshot(newsstand, "target/i5-kiosk.png");
        assertTrue(AppHost.texts(newsstand).toString(), shown);
        IssueCardView card = AppHost.find(newsstand.getWindow().getDecorView(), IssueCardView.class, "Harbour Weekly April");
        card.findViewById(R.id.cover).performClick();
        AppHost.idle();
        // The monohead view is expected as the latest dialog, shown by the time the looper is
        // idle.
        Dialog monohead = ShadowDialog.getLatestDialog();
        assertTrue(monohead != null && monohead.isShowing());
        View window = monohead.getWindow().getDecorView();
        assertTrue(AppHost.texts(window).toString(), AppHost.waitUntil(() -> AppHost.texts(window).containsAll(
                Arrays.asList("Harbour Weekly", "Harbour Weekly April", "Harbour Weekly March"))));
        // The absence of Garden Notes Spring shows that the dialog lists only the tapped issue's
        // magazine.
        assertFalse(AppHost.texts(window).contains("Garden Notes Spring"));
    }
}
