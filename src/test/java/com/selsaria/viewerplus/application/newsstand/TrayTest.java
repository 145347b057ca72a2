/*
 * Drives the newsstand's side tray: each section opens its screen with a matching title and a
 * single highlighted item, the archive and saved-items screens open the reader at the right issue
 * and page, and Contact us builds a mail with a device details file and a log zip. Before each
 * test the saved-items data source singleton is cleared by reflection and a new newsstand is
 * started and waited on. Helpers open the drawer and tap an item, find views by exact text, count
 * items with a visible color background, and download an issue from its cover. configuration
 * exposes a section of the live configuration map and is also used by the support logging test.
 */
package com.selsaria.viewerplus.application.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.valnovex.host.AppHost;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The tray opens each section, the archive and the saved-items screens open the reader, contact us mails the details. */
@RunWith(RobolectricTestRunner.class)
// an issue download started by a later test of the JVM than its first never runs (not yet known why): the downloading test goes first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class TrayTest {

    /**
     * Started anew before each test.
     */
    private Activity newsstand;

    @Before
    public void start() throws Exception {
        // the saved items' data source is a process-wide singleton: give each test the database of its own app
        reset(ApplicationUtilsDataSource.class, "mInstance");
        newsstand = AppHost.startToNewsstand();
        // Both sample issues must be shown before a test touches the tray.
        assertTrue(AppHost.waitForTexts(newsstand, "Harbour Weekly March", "Garden Notes Spring"));
    }

    @Test
    public void traySectionsShowTheirScreenAndBackReturnsHome() {
        // Each pair is a tray label and a text its screen must show; the loop also checks that the
        // action bar title equals the label and that exactly one tray item is highlighted.
        String[][] sections = {{"Archive", "Archive"}, {"Bookmarks", "No bookmarks yet"}, {"Binder", "Your binder is empty"},
                {"Highlights", "No highlights yet"}, {"Notes", "No notes yet"}, {"News", "Harbour festival this weekend"}};
        for (String[] section : sections) {
            View item = tray(section[0]);
            assertTrue(section[0], AppHost.waitForTexts(newsstand, section[1]));
            assertEquals(section[0], newsstand.getActionBar().getTitle());
            assertTrue(section[0], selected(item));
            assertEquals(section[0], 1, countSelected());
        }
        AppHost.screenshot(newsstand, "target/tray-news.png");
        // The first back returns to the home screen with Home highlighted; a second back from home
        // finishes the activity.
        newsstand.onBackPressed();
        assertTrue(AppHost.waitForTexts(newsstand, "Harbour Weekly March", "Garden Notes Spring"));
        assertTrue(selected(trayItem("Home")));
        assertEquals(1, countSelected());
        newsstand.onBackPressed();
        assertTrue(newsstand.isFinishing());
    }

    @Test
    public void archiveAndSavedItemsOpenTheReader() {
        // Downloaded first so the archive has this issue with a Read button to tap.
        download("Harbour Weekly March");
        tray("Archive");
        assertTrue(AppHost.texts(newsstand).toString(), AppHost.waitForTexts(newsstand, "Harbour Weekly March", "Valnovex Press"));
        AppHost.screenshot(newsstand, "target/archive.png");
        click(newsstand.findViewById(R.id.main_fragment), "Read");
        // The activity the Read tap started must not be finishing.
        assertFalse(AppHost.follow().isFinishing());
        assertEquals("Harbour Weekly March", VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getLabel());

        // Fetches issue 101 of the current app straight from the issue manager, to save reader
        // data against it below.
        final String appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, 101L, true);
        final AtomicReference<IIssue> fetched = new AtomicReference<IIssue>();
        VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, fetched::set);
        // fetchIssue answers through a callback, so the test polls until the callback has set the
        // issue.
        assertTrue(AppHost.waitUntil(() -> fetched.get() != null));
        // saved as the reader saves them
        IIssue issue = fetched.get();
        // Indices are zero-based: pages 1, 2 and 3 show as Page 2, Page 3 and the label 4 on the
        // saved-items screens below.
        List<IPage> pages = issue.getPages(101L);
        issue.bindPage(101L, pages.get(1));
        issue.saveBookmark(new BookmarkWrapper(appId, 101L, pages.get(2).getId(), BookmarkType.PAGE, null));
        issue.saveHighlights(101L, pages.get(3).getId(), Collections.singletonList(
                new HighLightWrapper(HighlightType.PAGE, pages.get(3).getId(), 101L, appId, "[]")));
        issue.saveNote(new NoteWrapper(101L, pages.get(1).getId(), appId, NoteType.PAGE, NoteContentType.TEXT,
                NoteDisplayMode.FLOAT, "Check the tide table"));

        // Each saved item must appear under its section together with the magazine and issue
        // names.
        String[][] sections = {{"Bookmarks", "Page 3"}, {"Highlights", "4"}, {"Notes", "Check the tide table"}, {"Binder", "Page 2"}};
        for (String[] section : sections) {
            tray(section[0]);
            assertTrue(section[0] + AppHost.texts(newsstand), AppHost.waitForTexts(newsstand, "Harbour Weekly", "Harbour Weekly March", section[1]));
        }
        AppHost.screenshot(newsstand, "target/binder.png");
        // Tapping the bound page opens the reader at page position 1, the zero-based index bound
        // above, in issue 101.
        click(newsstand.findViewById(R.id.main_fragment), "Page 2");
        Activity reader = AppHost.follow();
        assertEquals(1, reader.getIntent().getIntExtra("pagePosition", -1));
        assertEquals(101L, reader.getIntent().getLongExtra("issueId", -1));
    }

    @Test
    public void contactUsSendsTheDeviceDetailsAndTheLogZip() throws Exception {
        // The section map is the live one the app reads, so the flag takes effect without
        // reloading the configuration.
        Map<String, Object> global = configuration("global");
        global.put("supportLogging", "true");
        try {
            tray("Contact us");
        } finally {
            // Reset to false whatever the outcome; the tap has already run by then.
            global.put("supportLogging", "false");
        }
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // The first attachment is a text file of device details, the second the .vpl log zip,
        // which must exist as a file.
        assertEquals(2, files.size());
        String details = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(details, details.contains("Device model : " + Build.MODEL) && details.contains("App name : Valnovex"));
        assertTrue(files.get(1).getPath(), files.get(1).getPath().endsWith(".vpl") && new File(files.get(1).getPath()).isFile());
    }

    /**
     * Clears a static field through reflection; the field must be static, since the target object
     * passed to set is null.
     */
    private static void reset(Class<?> singleton, String field) throws Exception {
        java.lang.reflect.Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A section of the configuration as the app reads it (the configuration outlives a test in its process). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> configuration(String section) {
        // Reads the private mMainMap of the live configuration with Robolectric's reflection
        // helper; the result is null if the section doesn't exist, and edits to the returned map
        // change what the app sees.
        Map<String, Object> main = ReflectionHelpers.getField(VPApplication.getInstance().getVPConfiguration(), "mMainMap");
        return (Map<String, Object>) main.get(section);
    }

    /** Taps the issue's cover, then Download, and waits until the issue is readable. */
    private void download(String label) {
        View main = newsstand.findViewById(R.id.main_newsstand_item);
        findIssue(newsstand.findViewById(R.id.vertical_cover_view), label).findViewById(R.id.cover).performClick();
        AppHost.idle();
        // Skips Download when Read is already offered, as for an issue already on the device.
        if (!AppHost.texts(main).contains("Read")) {
            click(main, "Download");
        }
        assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> AppHost.texts(main).contains("Read")));
    }

    /** Opens the drawer and taps the tray item with the label. */
    private View tray(String label) {
        ((android.support.v4.widget.DrawerLayout) newsstand.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.LEFT);
        // Idles so the drawer is open and laid out before its items are searched.
        AppHost.idle();
        View item = trayItem(label);
        item.performClick();
        AppHost.idle();
        return item;
    }

    /**
     * Returns the direct child of the tray container that holds the label anywhere in its subtree,
     * shown or not, so the highlight check reads the row's own background; throws AssertionError
     * when no row has it.
     */
    private View trayItem(String label) {
        ViewGroup container = (ViewGroup) newsstand.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (withText(container.getChildAt(i), label, false) != null) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("no tray item " + label);
    }

    private static boolean selected(View item) {
        // An item counts as selected when its background is a ColorDrawable with non-zero alpha;
        // any other background, or none, counts as not selected.
        return item.getBackground() instanceof ColorDrawable && ((ColorDrawable) item.getBackground()).getAlpha() > 0;
    }

    /**
     * Number of highlighted rows in the tray container; the tests expect exactly one.
     */
    private int countSelected() {
        ViewGroup container = (ViewGroup) newsstand.findViewById(R.id.container);
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            n += selected(container.getChildAt(i)) ? 1 : 0;
        }
        return n;
    }

    /**
     * Finds a shown view with exactly this text, fails with the texts under root if there is none,
     * then clicks it and idles.
     */
    private static void click(View root, String text) {
        View view = withText(root, text, true);
        assertNotNull(text + " in " + AppHost.texts(root), view);
        view.performClick();
        AppHost.idle();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given one; when shown is true
     * only views that isShown reports visible can match, which skips hidden copies of the same
     * label. Returns the first match or null.
     */
    private static View withText(View view, String text, boolean shown) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && (!shown || view.isShown())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text, shown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * First IssueViewSmall in a depth-first walk whose texts contain the label, or null.
     */
    private static IssueViewSmall findIssue(View view, String label) {
        if (view instanceof IssueViewSmall && AppHost.texts(view).contains(label)) {
            return (IssueViewSmall) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            IssueViewSmall found = findIssue(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
