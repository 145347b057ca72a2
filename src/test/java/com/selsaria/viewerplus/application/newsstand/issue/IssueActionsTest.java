/*
 * Drives the newsstand's issue actions end to end under Robolectric. Each test first resets three
 * statics through newProcess, opens the newsstand, taps a cover so the main issue view shows that
 * issue, and then clicks its buttons or the options menu of a search card. It then polls the
 * catalog's IssueState and the file manager's files until the expected outcome appears.
 * ContentServer.holdPages and releasePages keep a download running while cancel or stop is tried
 * on it. The @After method waits for issues 101 and 102 to leave the download referee's queue and
 * stop DOWNLOADING, so one test's download never overlaps the next test.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import static com.valnovex.host.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.viewer.PageDownloadTest;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.ui.summary.MultiIndexFlatSummaryActivity;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** The issue actions of the newsstand (IIssueActions → IssueActionsController), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueActionsTest {

    /**
     * Cover labels of the two sample issues. The tests check March as catalog id 101, which
     * downloads freely, and April as id 102, which stays NOT_PURCHASED and only previews.
     */
    private static final String MARCH = "Harbour Weekly March";
    private static final String APRIL = "Harbour Weekly April";

    /**
     * Both fields are set in start before every test. The helpers select, button and download read
     * them, so they must not be called before start has run.
     */
    private Activity newsstand;
    private MainIssueView main;

    @Before
    public void start() throws Exception {
        // newProcess has to run before the app starts, so that the newsstand is built with the
        // reset referee, broadcast manager and application. Waiting for both magazines' labels
        // means the catalog has loaded before any test taps a cover. The assertion message lists
        // the texts that were found, so a timeout shows what the screen held.
        newProcess();
        newsstand = AppHost.startToNewsstand();
        assertTrue(AppHost.texts(newsstand).toString(), AppHost.waitForTexts(newsstand, MARCH, "Garden Notes Spring"));
        main = (MainIssueView) newsstand.findViewById(R.id.main_newsstand_item);
    }

    /**
     * Each test stands for a new process of the app, but the sandbox keeps the statics of the earlier tests:
     * the download referee, the local broadcasts and the application kept by the newsstand.
     */
    public static void newProcess() throws Exception {
        // Unsafe offers no public instance to application code, so its theUnsafe field is read by
        // reflection.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        // Each row gives a class, the name of one of its static fields and the value to store. The
        // referee's and LocalBroadcastManager's singletons become null, so they are built again on
        // next use. The newsstand's vpApplication field is pointed at the application of the
        // current sandbox.
        Object[][] statics = {{IssueDownloadReferee.class, "instance", null}, {LocalBroadcastManager.class, "mInstance", null},
                {VPBaseNewsstandActivity.class, "vpApplication", VPApplication.getInstance()}};
        for (Object[] s : statics) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            // The value is written through the field's static base and offset, so it does not go
            // through Field.set and its access or final checks. The volatile store makes the new
            // value visible to threads already running, such as download threads.
            unsafe.putObjectVolatile(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), s[2]);
        }
    }

    /** Lets the downloads a test started end before the next test starts. */
    @After
    public void end() {
        // The poll checks both sample ids because tests act on either. An issue must be out of the
        // queue and also not DOWNLOADING, since it can leave the queue while its download is still
        // running. The status call takes the newsstand as its context.
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();
        assertTrue(AppHost.waitUntil(() -> !referee.isInQueue(101L) && !referee.isInQueue(102L)
                && referee.getIssueDownloadStatus(newsstand, 101L) != IssueDownloadService.IssueDownloadStatus.DOWNLOADING
                && referee.getIssueDownloadStatus(newsstand, 102L) != IssueDownloadService.IssueDownloadStatus.DOWNLOADING));
    }

    @Test
    public void downloadAFreeIssue() {
        // After a full download, the checks cover the descriptor database, terms.json in the
        // databases dir, PDF page 4 and the raster of page 4, so the issue's data through page 4
        // is on disk.
        download(MARCH);
        AppHost.screenshot(newsstand, "target/i5-download.png");
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        IFileManager fm = VPApplication.getInstance().getFileManager();
        assertTrue(fm.getIssueDescriptorDatabase(101L).isFile());
        assertTrue(new File(fm.getIssueDatabasesDir(101L), "terms.json").isFile());
        assertTrue(fm.getIssuePdfPage(101L, 4, false).isFile());
        assertTrue(fm.getIssuePageRaster(101L, "30", 4).isFile());
    }

    @Test
    public void cancelADownloadThenResumeIt() {
        // From here the test relies on ContentServer holding back page answers until releasePages,
        // so the download is still live when Delete is chosen.
        select(MARCH);
        ContentServer.holdPages(1);
        button(main, "Download").performClick();
        // Either state is accepted, so the check passes whichever one the catalog reports at the
        // moment it is polled.
        assertTrue(state(101L).toString(), AppHost.waitUntil(() -> state(101L) == IssueState.DOWNLOADING || state(101L) == IssueState.READABLE));
        assertTrue(AppHost.texts(main).toString(), AppHost.waitForTexts(newsstand, "Downloading…"));
        AppHost.screenshot(newsstand, "target/i5-downloading.png");
        Activity search = openSearch();
        IssueCardView card = find(search.getWindow().getDecorView(), IssueCardView.class, MARCH);
        // The search card's options menu is used because it offers Delete while the issue is still
        // downloading.
        card.findViewById(R.id.issue_options_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        clickMenu(menu, "Delete");
        // Deleting a running download asks first, and the dialog's message must name the issue.
        // The positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(MARCH));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling first lets the delete run before the held pages go out. Releasing them then lets
        // the download reach its end and report the interruption.
        AppHost.idle();
        ContentServer.releasePages();
        // the sample configuration downloads the pages as one zip: an interrupted issue is not readable, so not INCOMPLETE
        assertTrue(AppHost.waitUntil(() -> "Download interrupted".equals(ShadowToast.getTextOfLatestToast())));
        // After the interruption the issue is FREE again, so the main view offers Download and not
        // Resume.
        assertEquals(IssueState.FREE, state(101L));
        // Finishing the search and idling brings the newsstand back, so the main view's Download
        // button is shown again for the second, complete download.
        search.finish();
        AppHost.idle();
        button(main, "Download").performClick();
        assertTrue(AppHost.waitUntil(() -> state(101L) == IssueState.DOWNLOADED));
        assertTrue(AppHost.texts(main).toString(), AppHost.waitForTexts(newsstand, "Read"));
    }

    /** Page by page, a stopped issue stays readable (INCOMPLETE) and resumes; its task must leave the referee's lanes. */
    @Test
    public void interruptAProgressiveDownloadThenResumeIt() {
        // Switches the sample configuration to page-by-page downloads. The finally block releases
        // any held pages and switches it back, so later tests get neither held pages nor the
        // progressive mode.
        PageDownloadTest.progressiveDownload("true");
        try {
            select(MARCH);
            ContentServer.holdPages(3);
            button(main, "Download").performClick();
            // With pages held part way through, the first pages have already arrived, so the issue
            // becomes READABLE while it is still downloading.
            assertTrue(state(101L).toString(), AppHost.waitUntil(() -> state(101L) == IssueState.READABLE));
            assertTrue(AppHost.texts(main).toString(), AppHost.waitForTexts(newsstand, "Read now"));
            Activity search = openSearch();
            find(search.getWindow().getDecorView(), IssueCardView.class, MARCH).findViewById(R.id.issue_options_menu).performClick();
            clickMenu(ShadowPopupMenu.getLatestPopupMenu(), "Stop download");
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // The latest entry of AppHost.services is taken as the service that the stop request
            // started. It must stop itself, which is the point where its task leaves the referee.
            Service cancel = AppHost.services.get(AppHost.services.size() - 1);
            assertTrue(AppHost.waitUntil(() -> shadowOf(cancel).isStoppedBySelf()));
            ContentServer.releasePages();
            assertTrue(AppHost.waitUntil(() -> "Download interrupted".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(state(101L).toString(), AppHost.waitUntil(() -> state(101L) == IssueState.INCOMPLETE));
            search.finish();
            AppHost.idle();
            // An INCOMPLETE issue offers both reading what is on disk and resuming the download.
            assertTrue(AppHost.texts(main).toString(), AppHost.waitForTexts(newsstand, "Read now", "Resume download"));
            AppHost.screenshot(newsstand, "target/i5-incomplete.png");
            button(main, "Resume download").performClick();
            assertTrue(state(101L).toString(), AppHost.waitUntil(() -> state(101L) == IssueState.DOWNLOADED));
            assertTrue(AppHost.texts(main).toString(), AppHost.waitForTexts(newsstand, "Read"));
            // Page 4 on disk shows that the resumed download went on to the pages that had been
            // held.
            assertTrue(VPApplication.getInstance().getFileManager().getIssuePdfPage(101L, 4, false).isFile());
        } finally {
            ContentServer.releasePages();
            PageDownloadTest.progressiveDownload("false");
        }
    }

    @Test
    public void deleteADownloadedIssue() {
        download(MARCH);
        Activity search = openSearch();
        find(search.getWindow().getDecorView(), IssueCardView.class, MARCH).findViewById(R.id.issue_options_menu).performClick();
        clickMenu(ShadowPopupMenu.getLatestPopupMenu(), "Delete");
        assertTrue(AppHost.waitUntil(() -> state(101L) == IssueState.FREE));
        assertFalse(VPApplication.getInstance().getFileManager().getIssuePdfPage(101L, 1, false).exists());
        assertEquals("Issue deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readADownloadedIssue() {
        download(MARCH);
        button(main, "Read").performClick();
        Activity reader = AppHost.follow();
        assertTrue(reader instanceof ReaderActivity);
        Intent intent = reader.getIntent();
        assertEquals(101L, intent.getLongExtra("issueId", 0));
        assertEquals("valnovex", intent.getStringExtra("appId"));
        assertTrue(intent.hasExtra("bookmarkEnabled") && intent.hasExtra("backButtonEnabled"));
        assertFalse(intent.hasExtra("readerPreview"));
        AppHost.screenshot(reader, "target/i5-read.png");
    }

    @Test
    public void previewAPaidIssue() {
        select(APRIL);
        button(main, "Preview").performClick();
        Activity reader = AppHost.follow();
        assertTrue(reader instanceof ReaderActivity);
        assertTrue(reader.getIntent().getBooleanExtra("readerPreview", false));
        assertEquals(102L, reader.getIntent().getLongExtra("issueId", 0));
        IFileManager fm = VPApplication.getInstance().getFileManager();
        assertTrue(fm.getIssuePdfPage(102L, 2, false).isFile());
        assertFalse(fm.getIssuePdfPage(102L, 3, false).exists());
        assertEquals(IssueState.NOT_PURCHASED, state(102L));
        AppHost.screenshot(reader, "target/i5-preview.png");
    }

    /** On a device the intents that reach the download service while it is alive go to the same instance. */
    @Test
    public void oneServiceInstanceMakesAnIssueDownloadedAgainReadable() {
        select(MARCH);
        button(main, "Download").performClick();
        ServiceController<IssueDownloadService> service = Robolectric.buildService(IssueDownloadService.class, startedService()).create().startCommand(0, 1);
        assertTrue(AppHost.waitUntil(() -> state(101L) == IssueState.DOWNLOADED));
        Activity search = openSearch();
        find(search.getWindow().getDecorView(), IssueCardView.class, MARCH).findViewById(R.id.issue_options_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly, without clickMenu's idle, and the intent it started is
        // handed to the same service right after.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item(menu, "Delete"));
        service.withIntent(startedService()).startCommand(0, 2);
        assertTrue(AppHost.waitUntil(() -> state(101L) == IssueState.FREE));
        search.finish();
        AppHost.idle();
        button(main, "Download").performClick();
        service.withIntent(startedService()).startCommand(0, 3);
        assertTrue(AppHost.waitUntil(() -> state(101L) == IssueState.DOWNLOADED));
        assertTrue(VPApplication.getInstance().getFileManager().isIssueReadable(101L));
    }

    private static Intent startedService() {
        // Takes the next intent the app passed to startService, from the queue Robolectric keeps
        // on the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void showTheSummary() throws Exception {
        select(MARCH);
        button(main, "Contents").performClick();
        Activity summary = AppHost.follow();
        assertTrue(summary instanceof SummaryActivity);
        assertTrue(AppHost.texts(summary).toString(), AppHost.waitForTexts(summary, "Tides of spring"));
        AppHost.screenshot(summary, "target/i5-summary.png");
        summary.finish();

        shadowOf(newsstand.getPackageManager()).getInternalMutablePackageInfo(newsstand.getPackageName()).applicationInfo
                .metaData.putString("it.viewerplus.metadata.ISSUE_SUMMARY_ACTIVITY", MultiIndexFlatSummaryActivity.class.getName());
        button(main, "Contents").performClick();
        summary = AppHost.follow();
        assertTrue(summary instanceof MultiIndexFlatSummaryActivity);
        assertTrue(AppHost.texts(summary).toString(), AppHost.waitForTexts(summary, "Tides of spring"));
    }

    @Test
    public void aDownloadFailsWithTheServerStopped() throws Exception {
        select(MARCH);
        ContentServer.stop();
        try {
            button(main, "Download").performClick();
            assertTrue(AppHost.waitUntil(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            ContentServer.restart();
        }
        // A failed download returns the issue to FREE and brings the Download button back.
        assertTrue(AppHost.waitUntil(() -> state(101L) == IssueState.FREE));
        assertTrue(AppHost.waitForTexts(newsstand, "Download"));
    }

    /** Downloads the issue from the main issue view and waits until it is downloaded. */
    private void download(String label) {
        select(label);
        button(main, "Download").performClick();
        assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> state(101L) == IssueState.DOWNLOADED));
        assertTrue(AppHost.texts(main).toString(), AppHost.waitForTexts(newsstand, "Read"));
    }

    /** Opens the issue search from the newsstand menu and searches for March. */
    private Activity openSearch() {
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_search_issues));
        Activity search = AppHost.follow();
        ((EditText) search.findViewById(R.id.search_edittext)).setText("March");
        assertTrue(AppHost.waitForTexts(search, MARCH));
        return search;
    }

    /**
     * Calls the menu's listener as a tap on the item would, then idles so that whatever the action
     * posted, such as a dialog or toast, has run before the caller checks.
     */
    private static void clickMenu(PopupMenu menu, String title) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item(menu, title));
        AppHost.idle();
    }

    /**
     * Returns the first item that is visible and enabled and whose title equals the given one
     * exactly. A hidden or disabled action fails with an AssertionError naming the title.
     */
    private static MenuItem item(PopupMenu menu, String title) {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.isVisible() && item.isEnabled() && item.getTitle().toString().equals(title)) {
                return item;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    /**
     * The catalog computes the state from the issue it looks up under app id "valnovex" and the
     * given id.
     */
    private IssueState state(long id) {
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        return catalog.getIssueState("valnovex", catalog.getIssue("valnovex", id, false));
    }

    /** Taps the cover of the issue in the cover list, which shows it in the main issue view. */
    private void select(String label) {
        find(newsstand.findViewById(R.id.vertical_cover_view), IssueViewSmall.class, label).findViewById(R.id.cover).performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(main).contains(label));
    }

    /**
     * Fails when the button is missing or not shown, and the message lists the view's texts.
     */
    static Button button(View view, String text) {
        Button b = find(view, Button.class, text);
        assertTrue(text + " not in " + AppHost.texts(view), b != null && b.isShown());
        return b;
    }
}
