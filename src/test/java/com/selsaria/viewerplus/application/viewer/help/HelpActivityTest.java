/*
 * Opens the reader, shows its toolbars and starts help from the help button, then swipes through
 * the help pager. After each swipe it checks the pager's position and the step's text. Native
 * graphics mode is on, so the screenshot saved on the second step holds rendered pixels.
 */
package com.selsaria.viewerplus.application.viewer.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.ReaderTest;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The reader's help pages through its steps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpActivityTest {

    @Test
    public void helpStepsPageThrough() {
        ReaderActivity reader = ReaderTest.openReader();
        // Toggles the toolbars so that the help button can be reached.
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.helpButton).performClick();
        Activity help = AppHost.follow();
        assertTrue(help instanceof HelpActivity);
        assertTrue(AppHost.waitForTexts(help, "Turn the pages", "Swipe left or right"));
        ViewPager steps = (ViewPager) help.findViewById(R.id.help_view_pager);
        assertEquals(0, steps.getCurrentItem());

        // Each swipe, followed by frames so the pager can settle, must advance the current item by
        // exactly one: from 0 to 1 here, and from 1 to 2 below.
        ReaderTest.swipe(help, 700, 100);
        ReaderTest.frames(help);
        assertEquals(1, steps.getCurrentItem());
        assertTrue(AppHost.texts(help).contains("Use the toolbar"));
        AppHost.screenshot(help, "target/reader-help.png");
        ReaderTest.swipe(help, 700, 100);
        ReaderTest.frames(help);
        assertEquals(2, steps.getCurrentItem());
        assertTrue(AppHost.texts(help).contains("Keep what you like"));
    }
}
