package com.selsaria.viewerplus.application.viewer.mosaic;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.ReaderTest;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The mosaic shows the pages; a tap turns the reader to that page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicActivityTest {

    @Test
    public void tapOnAPageReturnsItToTheReader() {
        ReaderActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.mosaicButton).performClick();
        Activity mosaic = AppHost.follow();
        assertTrue(mosaic instanceof MosaicActivity);
        assertTrue(AppHost.texts(mosaic).toString(), AppHost.waitForTexts(mosaic, "1", "2", "3", "4"));
        AppHost.screenshot(mosaic, "target/reader-mosaic.png");
        ReaderTest.tap(mosaic, (android.view.View) AppHost.find(mosaic.getWindow().getDecorView(), TextView.class, "3").getParent(), 0.5f, 0.5f);
        ReaderTest.returnResult(reader, mosaic);
        assertTrue(AppHost.waitForTexts(reader, "Page 2 - 3/4"));
    }
}
