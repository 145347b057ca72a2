package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.util.Pair;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
            // a run before in the same JVM may have left the issue downloaded
            assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> findWithText(main, Button.class, "Download") != null
                    || findWithText(main, Button.class, "Read") != null));
            if (findWithText(main, Button.class, "Download") != null) {
                findWithText(main, Button.class, "Download").performClick();
            }
            assertTrue(AppHost.waitUntil(() -> findWithText(main, Button.class, "Read") != null));
        }
        View main = newsstand.findViewById(R.id.main_newsstand_item);
        findWithText(main, Button.class, "Read").performClick();
        Activity reader = AppHost.follow();
        assertTrue(reader.getClass().getName(), reader instanceof ReaderActivity);
        return (ReaderActivity) reader;
    }

    /** Opens the phone tools popup from the toolbar and clicks one of its buttons. */
    private static void tool(ReaderActivity reader, int buttonId) {
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        AppHost.idle();
        reader.findViewById(R.id.toolsButton).performClick();
        AppHost.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(buttonId).performClick();
        AppHost.idle();
    }

    /** Leaves the reader with back and lets Android pause, stop and destroy it. */
    private static void close(ReaderActivity reader) {
        reader.onBackPressed();
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(reader);
        instrumentation.callActivityOnStop(reader);
        instrumentation.callActivityOnDestroy(reader);
        AppHost.idle();
    }

    /** Moves the reader to the spread showing the 0-based page position. */
    private static Pair<IPage, IPage> showPage(ReaderActivity reader, int position) {
        reader.gotoPage(position);
        assertTrue(AppHost.waitUntil(() -> reader.mReaderView.getCurrentIPages().second != null
                && reader.mReaderView.getCurrentIPages().second.getPosition() >= position + 1));
        return reader.mReaderView.getCurrentIPages();
    }

    private static IIssue issue() {
        return VPApplication.getInstance().getIssueManager().getIssue();
    }

    @Test
    public void bookmarkTheRightPageInLandscapeAndRemoveIt() {
        ReaderActivity reader = openReader();
        IPage right = showPage(reader, 1).second;
        tool(reader, R.id.bookmarkButtonSmartphone);
        assertTrue(reader.findViewById(R.id.selection_view).isShown());
        reader.findViewById(R.id.right_page_btn).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertFalse(reader.findViewById(R.id.selection_view).isShown());
        close(reader);

        reader = openReader();
        Pair<IPage, IPage> pages = showPage(reader, 1);
        assertNotNull(issue().getBookmarkForPageId(right.getIssueId(), right.getId()));
        assertNull(issue().getBookmarkForPageId(pages.first.getIssueId(), pages.first.getId()));
        tool(reader, R.id.bookmarkButtonSmartphone);
        reader.findViewById(R.id.right_page_btn).performClick();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        close(reader);
        reader = openReader();
        assertNull(issue().getBookmarkForPageId(right.getIssueId(), right.getId()));
    }

    @Test
    public void bindTheLeftPageAndRemoveIt() {
        ReaderActivity reader = openReader();
        IPage left = showPage(reader, 1).first;
        tool(reader, R.id.binderButtonSmartphone);
        reader.findViewById(R.id.left_page_btn).performClick();
        assertEquals("Page added to the binder", ShadowToast.getTextOfLatestToast());
        close(reader);

        reader = openReader();
        showPage(reader, 1);
        assertTrue(issue().isPageBinded(left.getIssueId(), left.getId()));
        tool(reader, R.id.binderButtonSmartphone);
        reader.findViewById(R.id.left_page_btn).performClick();
        close(reader);
        reader = openReader();
        assertFalse(issue().isPageBinded(left.getIssueId(), left.getId()));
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
