package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 6: the reader, opened from the newsstand's read button on the downloaded free sample issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /** Starts the app, downloads "Harbour Weekly March" with its download button and opens it with its read button. */
    public static ReaderActivity openReader() {
        Activity newsstand = AppHost.startToNewsstand();
        assertTrue(AppHost.waitForTexts(newsstand, "Harbour Weekly March"));
        View covers = newsstand.getWindow().getDecorView();
        find(covers, IssueViewSmall.class, "Harbour Weekly March").findViewById(R.id.cover).performClick();
        AppHost.idle();
        final View main = newsstand.findViewById(R.id.main_newsstand_item);
        find(main, Button.class, "Download").performClick();
        assertTrue(AppHost.waitUntil(() -> find(main, Button.class, "Read") != null));
        find(main, Button.class, "Read").performClick();
        return (ReaderActivity) AppHost.follow();
    }

    @Test
    public void pagesShowAsASpreadInLandscapeAndOneInPortrait() {
        ReaderActivity reader = openReader();
        ReaderView spread = reader.getReader().getCurrentReaderView();
        assertNull(spread.pageViewLeft.mPdfPage);
        assertEquals(1, spread.pageViewRight.mPdfPage.pageData.getPosition());
        assertEquals("Page 1/4", ((TextView) reader.findViewById(R.id.page_count_txt)).getText().toString());
        AppHost.screenshot(reader, "target/reader-landscape.png");

        rotate(reader, "w600dp-h800dp");
        assertTrue(AppHost.waitUntil(() -> reader.getReader().getCurrentReaderView() != spread
                && reader.getReader().getCurrentReaderView().pageViewRight == null));
        assertEquals(1, reader.getReader().getCurrentReaderView().pageViewLeft.mPdfPage.pageData.getPosition());
        assertEquals("Page 1/4", ((TextView) reader.findViewById(R.id.page_count_txt)).getText().toString());
        AppHost.screenshot(reader, "target/reader-portrait.png");
    }

    /** Turns the device: the reader handles the change itself (configChanges), as Android delivers it. */
    static void rotate(Activity activity, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ActivityController<Activity> controller = ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(Activity.class, activity), ClassParameter.from(Intent.class, activity.getIntent()));
        controller.configurationChange();
        AppHost.idle();
    }

    /** The shown view of the type whose texts contain the label. */
    public static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && view.isShown() && AppHost.texts(view).contains(label)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
