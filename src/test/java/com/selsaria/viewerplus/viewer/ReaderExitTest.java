package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.selsaria.viewerplus.R;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Home and back leave the reader for the newsstand. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderExitTest {

    @Test
    public void homeAndBackLeaveTheReaderForTheNewsstand() {
        ReaderActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.homeButton).performClick();
        assertTrue(reader.isFinishing());
        ReaderTest.close(reader);

        View main = ReaderTest.newsstand.findViewById(R.id.main_newsstand_item);
        AppHost.find(main, Button.class, "Read").performClick();
        ReaderActivity again = (ReaderActivity) AppHost.follow();
        assertEquals("Page 1/4", ReaderTest.label(again));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
        assertTrue(again.isFinishing());
        ReaderTest.close(again);
        assertTrue(AppHost.texts(ReaderTest.newsstand).contains("Harbour Weekly March"));
    }
}
