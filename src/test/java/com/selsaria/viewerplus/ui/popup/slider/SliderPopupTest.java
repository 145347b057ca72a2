/*
 * Opens the reader, shows its toolbars, opens the thumbnail slider and taps the thumbnail labelled
 * 4, then expects the reader's label to read Page 4/4.
 */
package com.selsaria.viewerplus.ui.popup.slider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

/** The reader's thumbnail slider turns the reader to the tapped page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliderPopupTest {

    @Test
    public void tapOnAThumbnailGoesToItsPage() {
        ReaderActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.sliderButton).performClick();
        View popups = reader.findViewById(R.id.popup_container);
        // The label is polled for rather than looked up at once, since the popup fills in after
        // the click.
        assertTrue(AppHost.waitUntil(() -> AppHost.find(popups, TextView.class, "4") != null));
        AppHost.screenshot(reader, "target/reader-slider.png");
        TextView label = AppHost.find(popups, TextView.class, "4");
        assertNotNull(label);
        ((View) label.getParent()).performClick();
        assertTrue(AppHost.waitForTexts(reader, "Page 4/4"));
    }
}
