/*
 * Uses RichTextTest's helpers to open the reader on pages 2 and 3, open "Tides of spring", save a
 * note on it and turn on to page 4. It then opens the index, switches to its Notes tab and taps
 * the note. The rich text activity opens on article 101001 while the index finishes, and Up hands
 * its result on to the reader, which returns to the article's page 2. Results are handed over with
 * receiveResult because the test follows each started activity by itself.
 */
package com.selsaria.viewerplus.application.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.index.IndexActivity;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.ReaderTest;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** An article's note in the index's notes tab opens the article as rich text; closing it turns the reader to its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichTextFromIndexTest {

    @Test
    public void anArticleNoteInTheIndexOpensTheArticleAndClosingItGoesToItsPage() {
        ReaderActivity reader = RichTextTest.openReader();
        RichTextTest.turnPage(reader);
        RichTextActivity rt = RichTextTest.openArticle(reader, "Tides of spring");
        RichTextTest.button(rt, R.string.notes).performClick();
        Activity note = AppHost.follow();
        // The first shown EditText of the note screen takes the text.
        RichTextTest.find(note.getWindow().getDecorView(), EditText.class, null).setText("Check the tide table");
        RichTextTest.find(note.getWindow().getDecorView(), Button.class, "Save").performClick();
        AppHost.idle();
        // The note's result goes back to the rich text activity that started it, as Android would
        // deliver it on return.
        shadowOf(rt).receiveResult(note.getIntent(), shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        rt.finish();
        RichTextTest.turnPage(reader);
        // After the second turn the reader's first shown page is position 4, away from the
        // article's page, so the final position check shows a real move back.
        assertEquals(4, reader.getReader().getCurrentIPages().first.getPosition());

        reader.findViewById(R.id.indexButton).performClick();
        Activity index = AppHost.follow();
        assertTrue(index instanceof IndexActivity);
        tap(index, "Notes");
        assertTrue(AppHost.waitForTexts(index, "Check the tide table"));
        tap(index, "Check the tide table");
        rt = (RichTextActivity) AppHost.follow();
        // The tapped note opens the article it was written on, Tides of spring.
        assertEquals(101001L, (long) rt.getCurrentArticle().getId());
        // The index finishes as it starts the rich text, so Up from the rich text returns straight
        // to the reader.
        assertTrue(index.isFinishing());
        AppHost.screenshot(rt, "target/richtext-from-index.png");
        assertTrue(shadowOf(rt).clickMenuItem(android.R.id.home));
        // the index hands its request on: Android gives the rich text's result to the reader as the index's
        assertTrue((rt.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The result is delivered against the index's intent, because the reader's pending request
        // was for the index. The forwarded result answers that request.
        shadowOf(reader).receiveResult(index.getIntent(), shadowOf(rt).getResultCode(), shadowOf(rt).getResultIntent());
        AppHost.idle();
        // The reader turns back to position 2, the article's page.
        assertEquals(2, reader.getReader().getCurrentIPages().first.getPosition());
    }

    private static void tap(Activity index, String text) {
        // Taps the centre of the found TextView, then lets the index draw its frames so the tab
        // switch or the note's click takes effect.
        ReaderTest.tap(index, AppHost.find(index.getWindow().getDecorView(), TextView.class, text), 0.5f, 0.5f);
        ReaderTest.frames(index);
    }
}
