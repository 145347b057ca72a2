package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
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

import java.util.Arrays;

/** Swiping turns the pages, a pinch zooms, the page label follows and the toolbars toggle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderGesturesTest {

    @Test
    public void swipeZoomAndToggleTheToolbars() {
        ReaderActivity reader = ReaderTest.openReader();
        View top = reader.findViewById(R.id.toolbar_top);
        assertFalse(top.isShown());
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        assertTrue(top.isShown());
        assertTrue(AppHost.texts(reader).toString(), AppHost.texts(reader).containsAll(Arrays.asList("Harbour Weekly March", "Page 1/4")));

        ReaderTest.swipe(reader, 700, 100);
        assertTrue(AppHost.waitForTexts(reader, "Page 2 - 3/4"));
        assertEquals(2, reader.getReader().getCurrentReaderView().pageViewLeft.mPdfPage.pageData.getPosition());
        ReaderTest.swipe(reader, 700, 100);
        assertTrue(AppHost.waitForTexts(reader, "Page 4/4"));
        ReaderTest.swipe(reader, 100, 700);
        assertTrue(AppHost.waitForTexts(reader, "Page 2 - 3/4"));

        ReaderTest.pinch(reader, 200, 500);
        assertTrue(reader.getReader().getScale() > 1.5f);
        assertTrue(reader.getReader().getCurrentReaderView().getScaleX() > 1.5f);
        ReaderTest.pinch(reader, 500, 200);
        assertEquals(1f, reader.getReader().getScale(), 0.01f);

        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        assertFalse(top.isShown());
        AppHost.screenshot(reader, "target/reader-swiped.png");
    }
}
