/*
 * Pins a note on the page 2-3 spread through the reader's tools popup and the note flow, then
 * moves to the last page and opens the index's notes tab. The note must be listed there, and
 * tapping it must bring the reader back to the spread where it was pinned. Each child activity's
 * result is handed to the reader with ReaderTest.returnResult before the reader is checked.
 */
package com.selsaria.viewerplus.application.viewer.index;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.ReaderTest;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A note made in the reader is listed in the index's notes tab; a tap turns the reader to its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesIndexTest {

    @Test
    public void aNoteMadeInTheReaderIsListedAndATapGoesToItsPage() {
        ReaderActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        ReaderTest.swipe(reader, 700, 100);
        assertTrue(AppHost.waitForTexts(reader, "Page 2 - 3/4"));
        reader.findViewById(R.id.toolsButton).performClick();
        // Lets the tools popup show before the note button inside it is looked up.
        AppHost.idle();
        // The popup is not in the activity's view tree, so it is reached through the application
        // shadow's latest popup window.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.noteButtonSmartphone).performClick();
        AppHost.idle();
        // With note mode on, tapping the left page starts the note flow activity.
        reader.findViewById(R.id.left_page_btn).performClick();
        Activity flow = AppHost.follow();
        AppHost.find(flow.getWindow().getDecorView(), EditText.class, null).setText("Buy fish");
        AppHost.find(flow.getWindow().getDecorView(), Button.class, "Pin on page").performClick();
        ReaderTest.returnResult(reader, flow);

        // Moves to page 4 first, so that a return to the 2-3 spread proves the index tap caused
        // it.
        ReaderTest.swipe(reader, 700, 100);
        assertTrue(AppHost.waitForTexts(reader, "Page 4/4"));
        reader.findViewById(R.id.indexButton).performClick();
        Activity index = AppHost.follow();
        assertTrue(index instanceof IndexActivity);
        tap(index, "Notes");
        assertTrue(AppHost.waitForTexts(index, "Buy fish"));
        AppHost.screenshot(index, "target/reader-index-notes.png");
        tap(index, "Buy fish");
        ReaderTest.returnResult(reader, index);
        assertTrue(AppHost.waitForTexts(reader, "Page 2 - 3/4"));
    }

    /**
     * Taps the centre of the text view that shows the text, then runs frames so the index reacts
     * before the next check.
     */
    private static void tap(Activity index, String text) {
        ReaderTest.tap(index, AppHost.find(index.getWindow().getDecorView(), TextView.class, text), 0.5f, 0.5f);
        ReaderTest.frames(index);
    }
}
