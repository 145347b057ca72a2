/*
 * Drives search from the reader. A blank query must be refused with the search_empty_query error
 * on the field. The query "market" must list page 4 with the matching text "Fish market prices".
 * Tapping that result and handing its outcome back to the reader must turn the reader to Page 4/4.
 */
package com.selsaria.viewerplus.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

/** Search in the issue lists the pages holding the words; a tap turns the reader there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchActivityTest {

    @Test
    public void emptyQueryIsRefusedAndAResultGoesToItsPage() {
        ReaderActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.searchButton).performClick();
        Activity search = AppHost.follow();
        assertTrue(search instanceof SearchActivity);
        EditText query = AppHost.find(search.getWindow().getDecorView(), EditText.class, null);
        assertNotNull(query);

        // A query of only spaces must be refused just like an empty one.
        query.setText("  ");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // String.valueOf turns a missing error into "null", so the assertion fails with a message
        // instead of throwing.
        assertEquals(search.getString(R.string.search_empty_query), String.valueOf(query.getError()));

        query.setText("market");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitForTexts(search, "Page 4\n", "Fish market prices"));
        AppHost.screenshot(search, "target/reader-search.png");
        TextView result = null;
        // Picks the result TextView whose text starts with "Page 4"; if several do, the last one
        // found wins.
        for (String text : AppHost.texts(search)) {
            if (text.startsWith("Page 4")) {
                result = AppHost.find(search.getWindow().getDecorView(), TextView.class, text);
            }
        }
        ReaderTest.tap(search, result, 0.5f, 0.5f);
        // The search result is handed back to the reader explicitly before the reader's label is
        // checked.
        ReaderTest.returnResult(reader, search);
        assertTrue(AppHost.waitForTexts(reader, "Page 4/4"));
    }
}
