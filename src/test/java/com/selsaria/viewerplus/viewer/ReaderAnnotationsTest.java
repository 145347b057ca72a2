package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 7: annotations in the reader opened from the newsstand on the downloaded free sample issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderAnnotationsTest {

    private static final String ISSUE = "Harbour Weekly March";

    private Activity newsstand;

    /** Starts the app, downloads the free sample issue with its download button and opens it with read. */
    private ReaderActivity openReader() {
        if (newsstand == null) {
            newsstand = AppHost.startToNewsstand();
            assertTrue(AppHost.waitForTexts(newsstand, ISSUE));
            View covers = newsstand.findViewById(R.id.vertical_cover_view);
            findWithText(covers, IssueViewSmall.class, ISSUE).findViewById(R.id.cover).performClick();
            AppHost.idle();
            View main = newsstand.findViewById(R.id.main_newsstand_item);
            assertTrue(AppHost.waitForTexts(newsstand, "Download"));
            findWithText(main, Button.class, "Download").performClick();
            assertTrue(AppHost.waitUntil(() -> findWithText(main, Button.class, "Read") != null));
        }
        View main = newsstand.findViewById(R.id.main_newsstand_item);
        findWithText(main, Button.class, "Read").performClick();
        Activity reader = AppHost.follow();
        assertTrue(reader.getClass().getName(), reader instanceof ReaderActivity);
        return (ReaderActivity) reader;
    }

    @Test
    public void opens() {
        ReaderActivity reader = openReader();
        AppHost.screenshot(reader, "target/reader.png");
        System.out.println(AppHost.texts(reader));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findWithText(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown() && AppHost.texts(view).contains(text)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findWithText(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
