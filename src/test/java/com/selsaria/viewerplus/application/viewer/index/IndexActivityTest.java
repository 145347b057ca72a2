package com.selsaria.viewerplus.application.viewer.index;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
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

/** The reader's index (general, multimedia and bookmarks tabs); a tap turns the reader to the entry's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexActivityTest {

    @Test
    public void tapsOnTheIndexTabsGoToTheirPages() {
        ReaderActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.toggle_toolbars_button).performClick();

        Activity index = openIndex(reader);
        assertTrue(AppHost.texts(index).toString(), AppHost.waitForTexts(index, "Features", "Tides of spring", "Market"));
        AppHost.screenshot(index, "target/reader-index.png");
        tapRow(reader, index, "The old lighthouse");
        assertTrue(AppHost.waitForTexts(reader, "Page 2 - 3/4"));

        ReaderTest.swipe(reader, 700, 100);
        assertTrue(AppHost.waitForTexts(reader, "Page 4/4"));
        reader.findViewById(R.id.bookmarkButton).performClick();

        index = openIndex(reader);
        tapRow(reader, index, "Multimedia");
        assertTrue(AppHost.waitForTexts(index, "Lighthouse at night"));
        tapRow(reader, index, "Harbour sounds");
        assertTrue(AppHost.waitForTexts(reader, "Page 2 - 3/4"));

        index = openIndex(reader);
        tapRow(reader, index, "Bookmarks");
        // the multimedia tab, kept beside it by the pager, also shows a "4": the page of the page-4 audio
        final Activity bookmarks = index;
        assertTrue(AppHost.waitUntil(() -> onScreen(bookmarks.getWindow().getDecorView(), "4") != null));
        ReaderTest.tap(index, onScreen(index.getWindow().getDecorView(), "4"), 0.5f, 0.5f);
        ReaderTest.frames(index);
        ReaderTest.returnResult(reader, index);
        assertTrue(AppHost.waitForTexts(reader, "Page 4/4"));
    }

    /** The text view showing exactly this text that is on the screen, not on a pager's page beside it. */
    private static TextView onScreen(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = onScreen(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Activity openIndex(ReaderActivity reader) {
        reader.findViewById(R.id.indexButton).performClick();
        Activity index = AppHost.follow();
        assertTrue(index instanceof IndexActivity);
        return index;
    }

    /** Taps the row showing the text, and hands the index's result to the reader once it closes. */
    private static void tapRow(ReaderActivity reader, Activity index, String text) {
        TextView label = AppHost.find(index.getWindow().getDecorView(), TextView.class, text);
        ReaderTest.tap(index, label, 0.5f, 0.5f);
        ReaderTest.frames(index);
        if (index.isFinishing()) {
            ReaderTest.returnResult(reader, index);
        }
    }
}
