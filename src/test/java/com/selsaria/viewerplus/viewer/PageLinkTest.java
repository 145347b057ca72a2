/*
 * Drives the reader to the last page with two swipes, then taps a link area on that page. It
 * checks that the reader jumps to the spread of pages two and three and shows the back button.
 * Clicking back must return to page four and hide the button again.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selsaria.viewerplus.R;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A page link turns the reader to its page and the back arrow returns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLinkTest {

    @Test
    public void pageLinkGoesToItsPageAndBackReturns() {
        ReaderActivity reader = ReaderTest.openReader();
        ReaderTest.swipe(reader, 700, 100);
        ReaderTest.swipe(reader, 700, 100);
        assertTrue(AppHost.waitUntil(() -> ReaderTest.label(reader).equals("Page 4/4")));
        View back = reader.findViewById(R.id.back_button);
        // Nothing has been followed yet, so the back button is expected to be hidden here.
        assertFalse(back.isShown());

        PageView page4 = reader.getReader().getCurrentReaderView().pageViewLeft;
        // The tap lands a quarter across and four fifths down the left page view, where the link
        // is expected.
        ReaderTest.tap(reader, page4, 0.25f, 0.8f);
        assertTrue(AppHost.waitUntil(() -> ReaderTest.label(reader).equals("Page 2 - 3/4")));
        assertTrue(back.isShown());
        back.performClick();
        assertTrue(AppHost.waitUntil(() -> ReaderTest.label(reader).equals("Page 4/4")));
        assertFalse(back.isShown());
    }
}
