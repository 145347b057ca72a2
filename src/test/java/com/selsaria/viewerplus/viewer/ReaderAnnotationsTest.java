/*
 * Exercises the reader's page tools on the free sample issue: bookmarks, the binder, sharing,
 * punctual and vocal notes, text overlays, marker and pen drawing, screen capture, background
 * audio, a video extra and an embedded attachment. Each test opens the reader through the
 * newsstand and moves to a spread with showPage. It then picks a tool from the tools popup and
 * applies it through the left or right page button or through synthetic touches. Note editors run
 * as separate activities, reached with AppHost.follow and handed back with
 * ReaderTest.returnResult. Most tests then close and reopen the reader, so what they check is what
 * was kept, read back through the issue manager or the page's views.
 */
package com.selsaria.viewerplus.viewer;

import static com.valnovex.host.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayer.AudioPlayerState;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayerWidget;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;
import com.selsaria.viewerplus.viewer.screencapture.CropImageView;
import com.valnovex.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

/** Annotations in the reader opened from the newsstand on the downloaded free sample issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderAnnotationsTest {

    /**
     * Title of the sample issue as the newsstand shows it. It is both the text waited for and the
     * label used to find the cover.
     */
    private static final String ISSUE = "Harbour Weekly March";

    /**
     * Newsstand activity kept after the first openReader call, so later calls in the same test
     * skip the download and only press Read. JUnit makes a new instance for each test, so every
     * test starts with this field null.
     */
    private Activity newsstand;

    /** Starts the app, downloads the free sample issue with its download button and opens it with read. */
    private ReaderActivity openReader() {
        // Only the first call in a test selects the cover and makes sure the issue is downloaded.
        if (newsstand == null) {
            newsstand = AppHost.startToNewsstand();
            assertTrue(AppHost.waitForTexts(newsstand, ISSUE));
            View covers = newsstand.findViewById(R.id.vertical_cover_view);
            find(covers, IssueViewSmall.class, ISSUE).findViewById(R.id.cover).performClick();
            AppHost.idle();
            View main = newsstand.findViewById(R.id.main_newsstand_item);
            // a run before in the same JVM may have left the issue downloaded
            assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> find(main, Button.class, "Download") != null
                    || find(main, Button.class, "Read") != null));
            // Download is clicked only if it is present; either way the wait below ends once Read
            // is offered.
            if (find(main, Button.class, "Download") != null) {
                find(main, Button.class, "Download").performClick();
            }
            assertTrue(AppHost.waitUntil(() -> find(main, Button.class, "Read") != null));
        }
        // Every call, first or not, ends by pressing Read and taking the activity it starts, which
        // must be the reader.
        View main = newsstand.findViewById(R.id.main_newsstand_item);
        find(main, Button.class, "Read").performClick();
        Activity reader = AppHost.follow();
        assertTrue(reader.getClass().getName(), reader instanceof ReaderActivity);
        return (ReaderActivity) reader;
    }

    /** The note view is gone from the page, and still gone from the reader opened again. */
    private void assertGoneAfterReopen(ReaderActivity reader, PageView page, Class<? extends View> type, boolean left) {
        // The old page view is checked first, right after the deletion and before the reader is
        // closed.
        assertNull(findWithClass(page, type));
        close(reader);
        ReaderActivity again = openReader();
        // The spread is always position 1, so callers must have deleted their note on that spread;
        // left picks which of its two pages is searched.
        showPage(again, 1);
        ReaderView spread = again.mReaderView.getCurrentReaderView();
        assertNull(findWithClass(left ? spread.getPageViewLeft() : spread.getPageViewRight(), type));
    }

    /** Opens the tools popup from the toolbar, unless it is still open, and clicks one of its buttons. */
    private static void tool(ReaderActivity reader, int buttonId) {
        // on a tablet the tools popup stays open after a tool is chosen
        PopupWindow popup = reader.smartphoneToolsPopup;
        // The popup is reopened only if there is none yet or it was dismissed. The toolbar holding
        // the tools button may be hidden, so it is toggled in first.
        if (popup == null || !popup.isShowing()) {
            if (!reader.findViewById(R.id.toolsButton).isShown()) {
                reader.findViewById(R.id.toggle_toolbars_button).performClick();
                AppHost.idle();
            }
            reader.findViewById(R.id.toolsButton).performClick();
            AppHost.idle();
            // The popup just opened is the latest one recorded by Robolectric's application
            // shadow, not necessarily the one held in the field read above.
            popup = latestPopup();
        }
        assertTrue(popup.isShowing());
        // buttonId must name a view inside the popup's content; otherwise findViewById returns
        // null and the click throws.
        popup.getContentView().findViewById(buttonId).performClick();
        AppHost.idle();
    }

    /** Leaves the reader with back and lets Android pause, stop and destroy it. */
    private static void close(ReaderActivity reader) {
        // Back is pressed first so the reader's own back handling runs before ReaderTest.close
        // drives the lifecycle.
        reader.onBackPressed();
        ReaderTest.close(reader);
    }

    /** Moves the reader to the spread showing the 0-based page position. */
    private static Pair<IPage, IPage> showPage(ReaderActivity reader, int position) {
        // gotoPage takes the 0-based position while IPage.getPosition is 1-based, hence shows
        // compares against position + 1.
        reader.gotoPage(position);
        // Either side of the spread may hold the page: for position 1 the wait ends when the left
        // or right IPage reports position 2. A side can be null, and shows treats that as no
        // match.
        assertTrue(AppHost.waitUntil(() -> shows(reader.mReaderView.getCurrentIPages().first, position)
                || shows(reader.mReaderView.getCurrentIPages().second, position)));
        // The pair is read again after the wait; the tests use first as the left page and second
        // as the right one.
        return reader.mReaderView.getCurrentIPages();
    }

    private static boolean shows(IPage page, int position) {
        return page != null && page.getPosition() == position + 1;
    }

    private static IIssue issue() {
        // The issue is looked up through the application on each call, so checks made after a
        // reopen don't depend on any reader activity.
        return VPApplication.getInstance().getIssueManager().getIssue();
    }

    @Test
    public void bookmarkTheRightPageInLandscapeAndRemoveIt() {
        ReaderActivity reader = openReader();
        IPage right = showPage(reader, 1).second;
        // The bookmark tool shows a selection view whose left and right page buttons choose the
        // target; choosing one hides the view again.
        tool(reader, R.id.bookmarkButtonSmartphone);
        assertTrue(reader.findViewById(R.id.selection_view).isShown());
        reader.findViewById(R.id.right_page_btn).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertFalse(reader.findViewById(R.id.selection_view).isShown());
        close(reader);

        reader = openReader();
        Pair<IPage, IPage> pages = showPage(reader, 1);
        // After reopening, the right page must carry a bookmark and the left page must not, so the
        // first click marked only one page.
        assertNotNull(issue().getBookmarkForPageId(right.getIssueId(), right.getId()));
        assertNull(issue().getBookmarkForPageId(pages.first.getIssueId(), pages.first.getId()));
        // The same tool used on an already bookmarked page removes the bookmark, which a different
        // toast reports.
        tool(reader, R.id.bookmarkButtonSmartphone);
        reader.findViewById(R.id.right_page_btn).performClick();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        close(reader);
        // The final query comes after a full close and reopen, like the first check.
        reader = openReader();
        assertNull(issue().getBookmarkForPageId(right.getIssueId(), right.getId()));
    }

    @Test
    public void bindTheLeftPageAndRemoveIt() {
        ReaderActivity reader = openReader();
        IPage left = showPage(reader, 1).first;
        // The binder tool works like the bookmark one but on the left page, and using it a second
        // time on the same page takes the page out again.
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

    @Test
    public void sharePageImage() {
        ReaderActivity reader = openReader();
        IPage right = showPage(reader, 1).second;
        tool(reader, R.id.shareButtonSmartphone);
        reader.findViewById(R.id.right_page_btn).performClick();
        // Robolectric's application shadow records started activities, so the share intent is
        // taken from there instead of from a shown screen.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        // The stream extra is a file Uri, and the image written to that path must be non-empty.
        // The subject must name the shared page by its label.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).contains(right.getLabel()));
    }

    @Test
    public void punctualNoteAddReadEditDragDelete() {
        ReaderActivity reader = openReader();
        showPage(reader, 1);
        tool(reader, R.id.noteButtonSmartphone);
        reader.findViewById(R.id.left_page_btn).performClick();
        // The note editor runs as its own activity; follow returns it so the test can fill it in.
        Activity flow = AppHost.follow();
        ((EditText) findWithClass(flow.getWindow().getDecorView(), EditText.class)).setText("Buy fish");
        find(flow.getWindow().getDecorView(), Button.class, "Pin on page").performClick();
        // Once returnResult hands the editor's result to the reader, the new note is expected on
        // the left page.
        ReaderTest.returnResult(reader, flow);
        PageView page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        PunctualNoteView note = findWithClass(page, PunctualNoteView.class);
        assertNotNull(note);
        // A freshly pinned note is expected to be ready for dragging, so a touch followed by a
        // drop moves it.
        assertTrue(note.isPreparedForDrag());
        // The down event at 5, 5 inside the note comes before the drop, as a real drag would
        // start.
        touch(note, MotionEvent.ACTION_DOWN, 5, 5);
        drop(page, note, page.getWidth() / 4f, page.getHeight() / 4f);
        AppHost.idle();
        // The stored x is checked as a fraction of the page width. A drop at a quarter of the
        // width, 100 px on a 400 px page, must leave it above 0 and under 0.25.
        float x = note.getNoteData().getX();
        assertTrue(String.valueOf(x), x > 0f && x < 0.25f);
        close(reader);

        reader = openReader();
        showPage(reader, 1);
        page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        note = findWithClass(page, PunctualNoteView.class);
        // After reopening, the position must equal the value stored before closing, within a
        // thousandth.
        assertEquals(x, note.getPositionInPage().x, 0.001f);
        // A click on a pinned note opens the editor flow again, this time showing the saved text
        // with Edit and Delete.
        note.performClick();
        AppHost.idle();
        flow = AppHost.follow();
        View dialog = flow.getWindow().getDecorView();
        assertTrue(AppHost.texts(dialog).contains("Buy fish"));
        // Edit makes the text editable; the first EditText in the dialog receives the new text
        // before Save.
        find(dialog, Button.class, "Edit").performClick();
        ((EditText) findWithClass(dialog, EditText.class)).setText("Buy mussels");
        find(dialog, Button.class, "Save").performClick();
        ReaderTest.returnResult(reader, flow);
        close(reader);

        reader = openReader();
        showPage(reader, 1);
        page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        findWithClass(page, PunctualNoteView.class).performClick();
        AppHost.idle();
        flow = AppHost.follow();
        dialog = flow.getWindow().getDecorView();
        assertTrue(AppHost.texts(dialog).contains("Buy mussels"));
        // Delete is looked up and clicked twice, and the test needs both clicks before it returns
        // the result.
        find(dialog, Button.class, "Delete").performClick();
        find(dialog, Button.class, "Delete").performClick();
        ReaderTest.returnResult(reader, flow);
        // The left page view is checked both before and after a reopen, so the deletion must be
        // stored and not only removed from view.
        assertGoneAfterReopen(reader, page, PunctualNoteView.class, true);
    }

    @Test
    public void vocalNoteRecordPlayDelete() {
        // the microphone and the player are Robolectric's shadows: the user allows the microphone,
        // and any recording plays for two seconds
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A two-second duration lets the player report that it is playing after Play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ReaderActivity reader = openReader();
        IPage right = showPage(reader, 1).second;
        tool(reader, R.id.vocalNoteButtonSmartphone);
        reader.findViewById(R.id.right_page_btn).performClick();
        Activity flow = AppHost.follow();
        View dialog = flow.getWindow().getDecorView();
        find(dialog, Button.class, "Record").performClick();
        // Record then Stop makes a recording. After Play the dialog offers Stop again, which is
        // how the test detects playback.
        find(dialog, Button.class, "Stop").performClick();
        find(dialog, Button.class, "Play").performClick();
        assertNotNull(find(dialog, Button.class, "Stop"));
        find(dialog, Button.class, "Pin on page").performClick();
        ReaderTest.returnResult(reader, flow);
        // Unlike the text note, the vocal note is pinned to the right page.
        assertNotNull(findWithClass(reader.mReaderView.getCurrentReaderView().getPageViewRight(), PunctualNoteView.class));
        close(reader);

        reader = openReader();
        showPage(reader, 1);
        PageView page = reader.mReaderView.getCurrentReaderView().getPageViewRight();
        PunctualNoteView note = findWithClass(page, PunctualNoteView.class);
        // The reopened note must be stored as audio content and tied to the right page by its id.
        assertEquals(NoteContentType.AUDIO, note.getNoteData().getNoteContentType());
        assertEquals(right.getId(), note.getNoteData().getObjectId());
        note.performClick();
        AppHost.idle();
        flow = AppHost.follow();
        dialog = flow.getWindow().getDecorView();
        find(dialog, Button.class, "Play").performClick();
        assertNotNull(find(dialog, Button.class, "Stop"));
        find(dialog, Button.class, "Delete").performClick();
        find(dialog, Button.class, "Delete").performClick();
        ReaderTest.returnResult(reader, flow);
        assertGoneAfterReopen(reader, page, PunctualNoteView.class, false);
    }

    @Test
    public void textOverlayAddDragResizeEditDelete() {
        ReaderActivity reader = openReader();
        showPage(reader, 1);
        tool(reader, R.id.textOverlayButtonSmartphone);
        reader.findViewById(R.id.left_page_btn).performClick();
        Activity flow = AppHost.follow();
        ((EditText) flow.findViewById(R.id.textoverlay_note_edit_text)).setText("High tide at six");
        flow.findViewById(R.id.note_save_button).performClick();
        ReaderTest.returnResult(reader, flow);
        PageView page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        TextOverlayNoteView overlay = findWithClass(page, TextOverlayNoteView.class);
        assertTrue(AppHost.texts(overlay).toString(), AppHost.texts(overlay).contains("High tide at six"));
        // The overlay is dragged like the punctual note: down at 10, 10 inside the view, then a
        // drop at a third of the page. The stored x must end up between 0 and 0.33.
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        drop(page, overlay, page.getWidth() / 3f, page.getHeight() / 3f);
        AppHost.idle();
        float x = overlay.getNoteData().getX();
        assertTrue(String.valueOf(x), x > 0f && x < 0.33f);
        // resize from the bottom-right handle, then a tap ends resizing
        int width = overlay.getWidth();
        // Pressing two pixels in from the bottom-right corner grabs the resize handle. The move
        // ends 60 px wider and 20 px taller than the current size.
        touch(overlay, MotionEvent.ACTION_DOWN, width - 2, overlay.getHeight() - 2);
        touch(overlay, MotionEvent.ACTION_MOVE, width + 60, overlay.getHeight() + 20);
        touch(overlay, MotionEvent.ACTION_UP, width + 60, overlay.getHeight() + 20);
        // A separate tap ends resizing, so the width is read only after it.
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_UP, 10, 10);
        // noteWidth is the stored width compared after reopening, and the view's pixel width must
        // have grown from the one read before the resize.
        float noteWidth = overlay.getNoteWidth();
        assertTrue(overlay.getWidth() > width);
        // Writes the reader's current look to a file for inspection; nothing is asserted on the
        // image.
        AppHost.screenshot(reader, "target/reader-notes.png");
        close(reader);

        reader = openReader();
        showPage(reader, 1);
        page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        overlay = findWithClass(page, TextOverlayNoteView.class);
        assertEquals(x, overlay.getPositionInPage().x, 0.001f);
        assertEquals(noteWidth, overlay.getNoteWidth(), 0.001f);
        overlay.performClick();
        AppHost.idle();
        flow = AppHost.follow();
        assertEquals("High tide at six", ((EditText) flow.findViewById(R.id.textoverlay_note_edit_text)).getText().toString());
        flow.findViewById(R.id.note_edit_button).performClick();
        ((EditText) flow.findViewById(R.id.textoverlay_note_edit_text)).setText("High tide at seven");
        flow.findViewById(R.id.note_save_button).performClick();
        ReaderTest.returnResult(reader, flow);
        // The overlay view from before the edit is expected to be updated in place, and this is
        // checked before the reader is closed.
        assertTrue(AppHost.texts(overlay).contains("High tide at seven"));
        close(reader);

        reader = openReader();
        showPage(reader, 1);
        page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        overlay = findWithClass(page, TextOverlayNoteView.class);
        assertTrue(AppHost.texts(overlay).contains("High tide at seven"));
        overlay.performClick();
        AppHost.idle();
        flow = AppHost.follow();
        flow.findViewById(R.id.note_delete_button).performClick();
        flow.findViewById(R.id.note_delete_button).performClick();
        ReaderTest.returnResult(reader, flow);
        assertGoneAfterReopen(reader, page, TextOverlayNoteView.class, true);
    }

    @Test
    public void markerAndPenDrawSaveCancelAndDeleteAll() throws Exception {
        ReaderActivity reader = openReader();
        IPage left = showPage(reader, 1).first;
        tool(reader, R.id.markerButtonSmartphone);
        VPMarkerToolbar toolbar = (VPMarkerToolbar) reader.findViewById(R.id.marker_toolbar);
        assertTrue(toolbar.isShown());
        // colour RED and less opacity, the thickest line, straight lines
        toolbar.getChildAt(0).performClick();
        ViewGroup colours = (ViewGroup) ((ViewGroup) latestPopup().getContentView()).getChildAt(0);
        SeekBar alpha = findWithClass(latestPopup().getContentView(), SeekBar.class);
        // One left key step on the opacity SeekBar must bring it below the full 255.
        alpha.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        int chosenAlpha = toolbar.getSelectedAlpha();
        assertTrue(chosenAlpha < 255);
        colours.getChildAt(VPMarkerToolbar.MarkerColor.RED.ordinal()).performClick();
        // Toolbar child 1 opens the thickness popup, again indexed by enum ordinal.
        toolbar.getChildAt(1).performClick();
        ((ViewGroup) latestPopup().getContentView()).getChildAt(VPMarkerToolbar.MarkerThickness.EXTRA_THICK.ordinal()).performClick();
        // This toolbar item opens the line mode popup; choosing straight lines turns manhattan
        // mode on.
        find(toolbar, TextView.class, "\u2514").performClick();
        find(latestPopup().getContentView(), TextView.class, "Straight lines (horizontal / vertical)").performClick();
        assertTrue(toolbar.isManhattanMode());

        PageView page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        // The stroke runs from 40, 100 to 200, 110, moving 160 px right and 10 px down, so
        // straight-line mode should level it to a horizontal line.
        touch(page, MotionEvent.ACTION_DOWN, 40, 100);
        touch(page, MotionEvent.ACTION_MOVE, 200, 110);
        touch(page, MotionEvent.ACTION_UP, 200, 110);
        // Done stores the strokes as highlights of the left page.
        find(toolbar, TextView.class, "Done").performClick();
        List<IHighlight> saved = issue().getHighlightsForReferenceId(left.getIssueId(), left.getId());
        assertEquals(1, saved.size());
        // Each highlight's data is JSON with colour, alpha and a flat points list. Indices 1 and 3
        // are the y values of the first two points, which are equal when the stroke was levelled.
        JSONObject path = new JSONObject(saved.get(0).getData());
        assertEquals(VPMarkerToolbar.MarkerColor.RED.getColor(), path.getInt("color"));
        assertEquals(chosenAlpha, path.getInt("alpha"));
        JSONArray points = path.getJSONArray("points");
        assertEquals(points.getDouble(1), points.getDouble(3), 0.0001);

        // a pen stroke that is cancelled is not kept
        tool(reader, R.id.penButtonSmartphone);
        touch(page, MotionEvent.ACTION_DOWN, 40, 200);
        touch(page, MotionEvent.ACTION_MOVE, 60, 300);
        touch(page, MotionEvent.ACTION_UP, 60, 300);
        reader.findViewById(R.id.close_marker_btn).performClick();
        assertEquals(1, issue().getHighlightsForReferenceId(left.getIssueId(), left.getId()).size());
        close(reader);

        reader = openReader();
        showPage(reader, 1);
        page = reader.mReaderView.getCurrentReaderView().getPageViewLeft();
        final PageView shown = page;
        // The private mPdfDrawn flag is polled by reflection until it is true, and only then is
        // the page painted into a bitmap.
        assertTrue(AppHost.waitUntil(() -> ReflectionHelpers.<Boolean>getField(shown, "mPdfDrawn")));
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        // Point 120, 100 lies on the levelled stroke, halfway from 40 to 200 at y 100. Red must
        // beat green there by more than 40, since the stroke was drawn in RED.
        int pixel = drawn.getPixel(120, 100);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.green(pixel) + 40);
        AppHost.screenshot(reader, "target/reader-marker.png");
        tool(reader, R.id.markerButtonSmartphone);
        // Clear asks for confirmation in a popup. OK and then Done store the empty state, which is
        // checked after one more reopen.
        find(reader.findViewById(R.id.marker_toolbar), TextView.class, "Clear").performClick();
        find(latestPopup().getContentView(), Button.class, "OK").performClick();
        find(reader.findViewById(R.id.marker_toolbar), TextView.class, "Done").performClick();
        close(reader);
        reader = openReader();
        assertTrue(issue().getHighlightsForReferenceId(left.getIssueId(), left.getId()).isEmpty());
    }

    @Test
    public void screenCaptureCropAndSaveAsJpeg() throws Exception {
        ReaderActivity reader = openReader();
        IPage left = showPage(reader, 1).first;
        tool(reader, R.id.screenCaptureButtonSmartphone);
        View capture = reader.findViewById(R.id.screen_capture_view);
        // The screen capture view holds a CropImageView. Dragging from its centre 100 px left and
        // 50 px up changes the crop before saving.
        CropImageView crop = findWithClass(capture, CropImageView.class);
        assertNotNull(crop);
        int cx = crop.getWidth() / 2;
        int cy = crop.getHeight() / 2;
        touch(crop, MotionEvent.ACTION_DOWN, cx, cy);
        touch(crop, MotionEvent.ACTION_MOVE, cx - 100, cy - 50);
        touch(crop, MotionEvent.ACTION_UP, cx - 100, cy - 50);
        find(capture, Button.class, "Save").performClick();
        // Save opens a second activity whose intent carries the path the JPEG is written to.
        Activity save = AppHost.follow();
        File jpeg = new File(save.getIntent().getStringExtra("image_path"));
        find(save.getWindow().getDecorView(), Button.class, "Save").performClick();
        assertEquals("Screen capture saved", ShadowToast.getTextOfLatestToast());
        // The file must sit in the issue's screen capture directory as given by the file manager.
        assertEquals(VPApplication.getInstance().getFileManager().getScreencapturesDir(left.getIssueId()), jpeg.getParentFile());
        close(reader);

        reader = openReader();
        // Only the bounds are decoded, which is enough to read the MIME type and width without
        // loading pixels. The width must be smaller than the window's, showing that the crop took
        // effect.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertTrue(options.outWidth > 0 && options.outWidth < reader.getWindow().getDecorView().getWidth());
    }

    @Test
    public void backgroundAudioOfAPagePlaysPausesAndStops() {
        // Robolectric's media player stands in for the device's: every source plays for ten seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ReaderActivity reader = openReader();
        // Spread position 3 holds a page with background audio, and the player is expected to
        // start by itself once the page shows.
        showPage(reader, 3);
        VPAudioPlayerWidget player = (VPAudioPlayerWidget) reader.findViewById(R.id.audio_player_view);
        assertTrue(AppHost.waitUntil(() -> player.getCurrentState() == AudioPlayerState.PLAYING));
        assertTrue(player.isShown());
        // play_pause_button toggles: the first click pauses at once, the second resumes, and the
        // test waits for resuming.
        player.findViewById(R.id.play_pause_button).performClick();
        assertEquals(AudioPlayerState.PAUSE, player.getCurrentState());
        player.findViewById(R.id.play_pause_button).performClick();
        assertTrue(AppHost.waitUntil(() -> player.getCurrentState() == AudioPlayerState.PLAYING));
        player.findViewById(R.id.stop_button).performClick();
        assertEquals(AudioPlayerState.STOP, player.getCurrentState());
        // leaving the page hides the player
        showPage(reader, 1);
        assertFalse(player.isShown());
    }

    @Test
    public void videoExtraOpensTheVideoPlayer() {
        ReaderActivity reader = openReader();
        showPage(reader, 1);
        PageView page = reader.mReaderView.getCurrentReaderView().getPageViewRight();
        // A down and an up a quarter across and four fifths down the right page are expected to
        // hit the video extra there.
        touch(page, MotionEvent.ACTION_DOWN, page.getWidth() * 0.25f, page.getHeight() * 0.8f);
        touch(page, MotionEvent.ACTION_UP, page.getWidth() * 0.25f, page.getHeight() * 0.8f);
        Activity video = AppHost.follow();
        assertTrue(video instanceof VPVideoPlayerActivity);
        VideoView view = findWithClass(video.getWindow().getDecorView(), VideoView.class);
        // The shadow VideoView keeps the URI it was given, which is compared with the content
        // server's media address.
        assertEquals("http://127.0.0.1:18080/media/lighthouse.mp4", shadowOf(view).getVideoURIString());
    }

    @Test
    public void embeddedAttachmentOpensInAnotherAppThroughTheFileProvider() throws Exception {
        ReaderActivity reader = openReader();
        // Position 0 is the first spread. The attachment is tapped on its right page at the same
        // relative spot as the video.
        showPage(reader, 0);
        PageView page = reader.mReaderView.getCurrentReaderView().getPageViewRight();
        touch(page, MotionEvent.ACTION_DOWN, page.getWidth() * 0.25f, page.getHeight() * 0.8f);
        touch(page, MotionEvent.ACTION_UP, page.getWidth() * 0.25f, page.getHeight() * 0.8f);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The content Uri must carry read permission, and reading one byte through the content
        // resolver shows the provider serves the file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = reader.getContentResolver().openInputStream(view.getData())) {
            assertTrue(in.read() != -1);
        }
    }

    /**
     * Robolectric's application shadow keeps the most recently shown popup window, so callers read
     * it right after the click that opens one.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Builds an event at x, y in the view's coordinates, with down time 0 and the current uptime
     * as event time. It dispatches the event, recycles it, then idles so work posted by the
     * handlers runs before the next step. ReaderBannerTest uses it too.
     */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppHost.idle();
    }

    @Test
    public void leavingTheNoteFlowsWithoutSavingReturnsAnActionTheReaderReads() {
        ReaderActivity reader = openReader();
        showPage(reader, 1);
        // The text and vocal note flows are both checked: Back leaves with action "none", and the
        // reader keeps running with no note added on the left page.
        for (int button : new int[] {R.id.noteButtonSmartphone, R.id.vocalNoteButtonSmartphone}) {
            tool(reader, button);
            reader.findViewById(R.id.left_page_btn).performClick();
            Activity flow = AppHost.follow();
            find(flow.getWindow().getDecorView(), TextView.class, "\u2039 Back").performClick();
            assertEquals("none", shadowOf(flow).getResultIntent().getStringExtra("action"));
            ReaderTest.returnResult(reader, flow);
            assertFalse(reader.isFinishing());
            assertNull(findWithClass(reader.mReaderView.getCurrentReaderView().getPageViewLeft(), PunctualNoteView.class));
        }
    }

    /** The system's drop of a dragged view at x, y of the target (its local state is the view). */
    private static void drop(View target, View dragged, float x, float y) {
        // The DragEvent.obtain overload with more than eight parameters is found by reflection;
        // the first match is used and the search ends there.
        for (Method obtain : DragEvent.class.getDeclaredMethods()) {
            if (obtain.getName().equals("obtain") && obtain.getParameterCount() > 8) {
                Object[] args = new Object[obtain.getParameterCount()];
                Class<?>[] types = obtain.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    // Every argument first gets a default for its type: 0 for int, 0f for float,
                    // true for boolean and null otherwise.
                    args[i] = types[i] == int.class ? (Object) 0 : types[i] == float.class ? (Object) 0f : types[i] == boolean.class ? (Object) true : null;
                }
                // The overload is taken to have action, x and y as its first three parameters.
                args[1] = x;
                args[2] = y;
                for (int i = 3; i < args.length; i++) {
                    // Any Object parameter after the first three receives the dragged view, so the
                    // target finds it as the event's local state.
                    if (types[i] == Object.class) {
                        args[i] = dragged;
                    }
                }
                try {
                    obtain.setAccessible(true);
                    // Started, drop and ended are sent in that order with the same arguments, only
                    // the action changing.
                    for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
                        args[0] = action;
                        target.dispatchDragEvent((DragEvent) obtain.invoke(null, args));
                    }
                } catch (ReflectiveOperationException e) {
                    // Reflection failures become assertion errors, so the test fails instead of
                    // silently skipping the drop.
                    throw new AssertionError(e);
                }
                return;
            }
        }
        throw new AssertionError("no DragEvent.obtain");
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findWithClass(View view, Class<T> type) {
        // The search is depth-first, parent before children, and returns the first match in child
        // order or null. For a view that doesn't match and isn't a ViewGroup, the loop condition
        // fails at once.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findWithClass(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
