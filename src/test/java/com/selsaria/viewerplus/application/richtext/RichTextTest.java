/*
 * Opens articles of the downloaded sample issue 101 in RichTextActivity, starting from the reader
 * turned to pages 2 and 3. The article opens either at once or through the article list. The web
 * engine does not run here. Tests fire the page's WebViewClient callbacks through loaded and call
 * the "Android" JavaScript interface themselves with what the page's script would hand back. They
 * then check the javascript: URL the activity last loaded into the web view. Results of started
 * activities are passed back with receiveResult, and the static helpers here also serve
 * RichTextFromIndexTest.
 */
package com.selsaria.viewerplus.application.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.RadioButton;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSlider;
import com.selsaria.viewerplus.application.viewer.vocalnotes.VocalNoteFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** The issue's articles as rich text, opened from the reader of a downloaded sample issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichTextTest {

    /** Articles of the sample issue 101 (SampleContent: issue id * 1000 + n). */
    private static final long TIDES = 101001L, LIGHTHOUSE = 101002L;

    @Test
    @Config(qualifiers = "w600dp-h800dp")
    public void readArticleThenBackToItsPage() throws Exception {
        ReaderActivity reader = openReader();
        turnPage(reader);
        reader.findViewById(R.id.richTextButton).performClick();
        RichTextActivity rt = (RichTextActivity) AppHost.follow();

        // page 2 holds one article: it opens at once, the pager holds all articles with text
        assertEquals(2, rt.pager.getAdapter().getCount());
        assertEquals(TIDES, (long) rt.getCurrentArticle().getId());
        // The page must load the article's own html file from the issue's articles dir. The file
        // must hold the title, teaser, author, the issue name in capitals, the body and a 100%
        // font size.
        RichTextWebView page = webView(rt, TIDES);
        String html = new String(Files.readAllBytes(new File(VPApplication.getInstance().getFileManager()
                .getIssueArticlesDir(101L), TIDES + ".html").toPath()), StandardCharsets.UTF_8);
        assertEquals("file://" + new File(VPApplication.getInstance().getFileManager().getIssueArticlesDir(101L), TIDES + ".html"),
                shadowOf(page).getLastLoadedUrl());
        assertTrue(html, html.contains("<h1 id=\"vp-title\">Tides of spring</h1>") && html.contains("Why the water rises higher in March.")
                && html.contains("<div id=\"vp-author\">Ada Marin</div>") && html.contains("HARBOUR WEEKLY MARCH")
                && html.contains("<div id=\"vp-body\"><h1>Tides of spring</h1>") && html.contains("font-size: 100%;"));
        // teaser and body once each: the template's comment holds no live %s
        assertEquals(html, 3, html.split("Why the water rises higher in March.").length);
        AppHost.screenshot(rt, "target/richtext-read.png");
        // the template defines what the web view calls, and calls back what the web view offers
        String template = VPUtilities.inputStreamToString(rt.getAssets().open("richText/richTextTemplate.html"));
        assertTrue(template.contains("window.rangy = { initialized: false, init: function ()"));
        // Each name must be assigned as window.name = function (. These are the functions the Java
        // side calls through javascript: URLs.
        for (String f : new String[] {"deserializeMarkers", "removeHighlights", "serializeMarkers", "processSelection", "goToFragment",
                "getAllHtml", "getAllHtmlWithoutImg", "getSelectedHtml", "getAllHtmlWithPlaceholder", "setFontColor", "setFontFamily",
                "setTextTransformToLowerCase", "setTextTransformToUpperCase", "setTextTransformToDefault", "setFontSize",
                "setFontAndBackgroundColor"}) {
            assertTrue(f, template.contains("window." + f + " = function ("));
        }
        // Each callback must be called in the template as Android.name( and must also be a
        // one-String method of WebAppInterface annotated @JavascriptInterface. A WebView exposes
        // only annotated methods to the page. getMethod throws when the method is missing, and
        // that fails the test.
        for (String m : new String[] {"serializedMarkers", "onGetAllHtml", "onGetAllHtmlWithoutImage", "onGetSelectedHtml", "onGetAllHtmlWithPlaceholder"}) {
            assertTrue(m, template.contains("Android." + m + "("));
            assertTrue(m, RichTextWebView.WebAppInterface.class.getMethod(m, String.class).isAnnotationPresent(JavascriptInterface.class));
        }
        // Counts the positional placeholders %1$s to %5$s that are not preceded by another %, so
        // escaped ones are not counted. With limit -1 the split keeps trailing empty parts, so n
        // matches give n + 1 parts. For example, "a %1$s b %2$s" splits into 3 parts, which counts
        // 2.
        assertEquals(5, template.split("(?<!%)%[1-5]\\$s", -1).length - 1);

        // the next article, then up: the reader goes to its page
        rt.pager.setCurrentItem(1);
        AppHost.idle();
        assertEquals(LIGHTHOUSE, (long) rt.getCurrentArticle().getId());
        assertTrue(shadowOf(rt).clickMenuItem(android.R.id.home));
        assertTrue(rt.isFinishing());
        // The rich text's result, delivered to the reader, makes it turn to position 3, the page
        // of the lighthouse article.
        shadowOf(reader).receiveResult(rt.getIntent(), shadowOf(rt).getResultCode(), shadowOf(rt).getResultIntent());
        AppHost.idle();
        assertEquals(3, reader.getReader().getCurrentIPages().first.getPosition());
    }

    @Test
    public void moveBetweenArticlesWithTheSlider() {
        ReaderActivity reader = openReader();
        turnPage(reader);
        reader.findViewById(R.id.richTextButton).performClick();
        // pages 2 and 3 hold an article each: the user picks one
        Activity flow = AppHost.follow();
        // A null text makes find return the first shown ListView.
        ListView list = find(flow.getWindow().getDecorView(), ListView.class, null);
        // Only the rows the list has laid out are checked, and a row is clicked when any of its
        // texts is the wanted title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains("The old lighthouse")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        RichTextActivity rt = (RichTextActivity) AppHost.follow();
        assertEquals(LIGHTHOUSE, (long) rt.getCurrentArticle().getId());
        // Choosing the lighthouse opens the pager at its item 1 and not at the start.
        assertEquals(1, rt.pager.getCurrentItem());
        RichTextSlider slider = (RichTextSlider) rt.findViewById(R.id.richtext_slider);
        assertTrue(AppHost.waitUntil(() -> slider.getSelectedItemPosition() == 1));

        // a tap on the other article's card scrolls the strip, then the pager follows
        tap(find(slider, TextView.class, "Tides of spring"));
        // The slider's scroll runs only as simulated time passes, so settle drives it before the
        // pager is checked.
        settle();
        assertTrue(AppHost.waitUntil(() -> rt.pager.getCurrentItem() == 0));
        assertEquals(TIDES, (long) rt.getCurrentArticle().getId());
        AppHost.screenshot(rt, "target/richtext-slider.png");
        // and the strip follows the pager
        rt.pager.setCurrentItem(1);
        assertTrue(AppHost.waitUntil(() -> slider.getSelectedItemPosition() == 1));

        // the toggle hides the strip, and shows it again
        View toggle = rt.findViewById(R.id.show_rt_slider);
        toggle.performClick();
        toggle.performClick();
        assertTrue(AppHost.waitUntil(() -> slider.getVisibility() == View.GONE));
        toggle.performClick();
        assertTrue(AppHost.waitUntil(() -> slider.getVisibility() == View.VISIBLE));
    }

    @Test
    public void noteVocalNoteBookmarkAndShareTheArticle() {
        RichTextActivity rt = openArticle("Tides of spring");
        // The issue open in the reader holds the notes, bookmarks and highlights checked below,
        // keyed by issue id 101 and the article id.
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();

        // note: written in the note flow, kept on the article
        button(rt, R.string.notes).performClick();
        Activity note = AppHost.follow();
        // The note flow receives the article's id, so the note is stored on the article and not on
        // a page.
        assertEquals(TIDES, note.getIntent().getLongExtra("article_id", 0));
        find(note.getWindow().getDecorView(), EditText.class, null).setText("Check the tide table");
        find(note.getWindow().getDecorView(), Button.class, "Save").performClick();
        AppHost.idle();
        assertEquals("Check the tide table", issue.getNotesForArticleId(101L, TIDES).get(0).getData());
        // Hands the saved note's result back to the article, as Android would when the note screen
        // closes.
        shadowOf(rt).receiveResult(note.getIntent(), shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());

        // vocal note
        button(rt, R.string.vocal_note).performClick();
        Activity vocal = AppHost.follow();
        assertEquals(VocalNoteFlowActivity.class, vocal.getClass());
        assertEquals(TIDES, vocal.getIntent().getLongExtra("article_id", 0));
        // The vocal note goes through the same kind of flow, with AUDIO as its content type.
        assertEquals(NoteContentType.AUDIO, vocal.getIntent().getSerializableExtra("note_content_type"));

        // bookmark on, then off
        button(rt, R.string.bookmark).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertEquals(BookmarkType.ARTICLE, issue.getBookmarkForArticleId(101L, TIDES).getType());
        button(rt, R.string.bookmark).performClick();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, issue.getBookmarkForArticleId(101L, TIDES));

        // share: the raster of the article's first page, with its title
        button(rt, R.string.share).performClick();
        // Sharing starts an ACTION_SEND activity. Its stream is the raster file of page 2, the
        // article's first page, and its subject begins with the title followed by " from ".
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File raster = new File(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        assertEquals(VPApplication.getInstance().getFileManager().getIssuePageRaster(101L, "30", 2), raster);
        assertTrue(raster.isFile());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Tides of spring from "));
    }

    @Test
    public void highlightInFourColoursEraseAndReopen() throws Exception {
        ReaderActivity reader = openReader();
        turnPage(reader);
        RichTextActivity rt = openArticle(reader, "Tides of spring");
        RichTextWebView page = webView(rt, TIDES);
        loaded(page);
        // The object the activity registered under the name "Android" lets the test deliver the
        // page script's callbacks directly.
        RichTextWebView.WebAppInterface js = (RichTextWebView.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();

        // a selection in the page starts the action mode: the highlight bar replaces the menu
        focus(rt, page);
        page.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        });
        assertTrue(rt.markerToolbar != null);
        int[] buttons = {R.id.marker_yellow_button, R.id.marker_green_button, R.id.marker_blue_button, R.id.marker_red_button};
        String[] colours = {"FFFF00", "00FF00", "00AAEE", "FF0000"};
        String markers = "";
        for (int i = 0; i < 4; i++) {
            rt.markerToolbar.findViewById(buttons[i]).performClick();
            // Each colour button first asks the page to mark the selection in that colour. After
            // idle the activity asks the page for all its markers again.
            assertEquals("javascript:(function(){ processSelection('" + colours[i] + "'); })()", shadowOf(page).getLastLoadedUrl());
            AppHost.idle();
            assertEquals("javascript:(function(){ serializeMarkers(); })()", shadowOf(page).getLastLoadedUrl());
            // what the page's script hands back: every marker so far
            markers += (i > 0 ? "," : "") + "{\"start\":\"" + (10 * i) + "\",\"end\":\"" + (10 * i + 5) + "\",\"color\":\"" + colours[i] + "\"}";
            js.serializedMarkers("[" + markers + "]");
            AppHost.idle();
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:(function(){ deserializeMarkers('"));
            // After each reply the activity sends the markers back through deserializeMarkers. The
            // stored highlights then number one per marker, i + 1.
            assertEquals(i + 1, issue.getHighlightsForReferenceId(101L, TIDES).size());
        }
        assertTrue(issue.getHighlightsForReferenceId(101L, TIDES).get(3).getData().contains("\"color\":\"FF0000\""));

        // erase the first: the script hands back the rest
        rt.markerToolbar.findViewById(R.id.marker_erase_button).performClick();
        assertEquals("javascript:(function(){ processSelection(''); })()", shadowOf(page).getLastLoadedUrl());
        js.serializedMarkers("[" + markers.substring(markers.indexOf("},") + 2) + "]");
        AppHost.idle();
        assertEquals(3, issue.getHighlightsForReferenceId(101L, TIDES).size());

        // reopened, the page gets its three markers back
        rt.finish();
        RichTextWebView reopened = webView(openArticle(reader, "Tides of spring"), TIDES);
        loaded(reopened);
        // The reopened page is restored from storage. It holds the green, blue and red markers,
        // with green still at offsets 10 to 15, and no yellow.
        String restored = reopened.getSerializedMarkers();
        assertTrue(restored, !restored.contains("FFFF00") && restored.contains("\"start\":\"10\",\"end\":\"15\",\"color\":\"00FF00\"")
                && restored.contains("00AAEE") && restored.contains("FF0000"));
    }

    /** The web engine has loaded the page's file. */
    static void loaded(RichTextWebView page) {
        // Replays what the web engine reports for the last loaded URL, start and then finish, and
        // idles so that what the activity does on page load has run.
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        AppHost.idle();
    }

    /** The user touches the page: it takes focus. Robolectric's web view measures 0x0 and so takes none; the pager hears of it as from the engine's view. */
    static void focus(RichTextActivity rt, RichTextWebView page) {
        // Tests that start a selection or read aloud call this first.
        rt.pager.requestChildFocus(page, page);
        assertEquals(page, rt.pager.getFocusedChild());
    }

    @Test
    public void textSettingsKeptAndAppliedOnReopen() {
        // Night mode loads setFontAndBackgroundColor with white text on black, and size level F
        // gives a current font size of 120.
        ReaderActivity reader = openReader();
        turnPage(reader);
        RichTextActivity rt = openArticle(reader, "Tides of spring");
        RichTextWebView page = webView(rt, TIDES);
        loaded(page);
        assertTrue(shadowOf(rt).clickMenuItem(R.id.action_font_settings));
        View popup = rt.findViewById(R.id.richtext_text_view);
        assertTrue(popup.isShown());
        AppHost.idle();
        AppHost.screenshot(rt, "target/richtext-settings.png");
        rt.findViewById(R.id.text_option_font_serif).performClick();
        rt.findViewById(R.id.font_size_level_f).performClick();
        rt.findViewById(R.id.text_option_font_uppercase).performClick();
        rt.findViewById(R.id.text_option_night_mode).performClick();
        assertEquals("javascript:setFontAndBackgroundColor('#FFFFFF', '#000000')", shadowOf(page).getLastLoadedUrl());
        assertEquals(120, page.currentFontSize);
        // The same menu item closes the settings popup again.
        assertTrue(shadowOf(rt).clickMenuItem(R.id.action_font_settings));
        assertTrue(!popup.isShown());
        // The choices are kept in the private preferences file "richtext_txt_opt_prefs", one key
        // per setting, joined here in a fixed order for a single comparison.
        SharedPreferences prefs = rt.getSharedPreferences("richtext_txt_opt_prefs", 0);
        assertEquals("SERIF F UPPERCASE #FFFFFF #000000", prefs.getString("font_family", "") + " " + prefs.getString("font_size_level", "") + " "
                + prefs.getString("font_style", "") + " " + prefs.getString("font_color", "") + " " + prefs.getString("background_color", ""));

        // reopened, the article takes the settings when its page has loaded
        assertTrue(shadowOf(rt).clickMenuItem(android.R.id.home));
        RichTextActivity again = openArticle(reader, "Tides of spring");
        RichTextWebView reopened = webView(again, TIDES);
        loaded(reopened);
        assertEquals(120, reopened.currentFontSize);
        assertEquals("javascript:setFontAndBackgroundColor('#FFFFFF', '#000000')", shadowOf(reopened).getLastLoadedUrl());
        assertTrue(again.findViewById(R.id.text_option_font_serif).isSelected() && again.findViewById(R.id.text_option_font_uppercase).isSelected()
                && ((RadioButton) again.findViewById(R.id.font_size_level_f)).isChecked());
    }

    @Test
    public void readTheArticleAloud() {
        // the device has the speech language pack of the issue's language (the catalog's "en")
        PackageInfo pack = new PackageInfo();
        pack.packageName = "viewerplus.com.langpack.en";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
        RichTextActivity rt = openArticle("Tides of spring");
        RichTextWebView page = webView(rt, TIDES);
        loaded(page);
        focus(rt, page);

        button(rt, R.string.read_aloud).performClick();
        // Read aloud first asks the page for its whole html. The test then delivers the reply,
        // which contains an image.
        assertEquals("javascript:getAllHtml();", shadowOf(page).getLastLoadedUrl());
        // the page's script hands back the article
        ((RichTextWebView.WebAppInterface) shadowOf(page).getJavascriptInterface("Android"))
                .onGetAllHtml("<h1>Tides of spring</h1><img src=\"tide.jpg\"><p>The water rises. It rises higher in March.</p>");
        assertTrue(AppHost.waitUntil(() -> rt.mTtsView != null && rt.mTtsView.isShown()));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up (Robolectric's never says so)
        assertTrue(AppHost.waitUntil(() -> shadowOf(tts).getLastSpokenText() != null));
        assertEquals(new Locale("en"), shadowOf(tts).getCurrentLanguage());
        // sentence by sentence, without the image
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The heading joins the first sentence, so there are exactly two utterances, and the
        // image's file name is never spoken.
        assertTrue(spoken.toString(), spoken.size() == 2 && spoken.get(0).startsWith("Tides of spring") && !spoken.get(0).contains("tide.jpg")
                && spoken.get(1).trim().equals("It rises higher in March."));
        // The speech view's first text shows the sentence being spoken, which is the last one
        // here.
        assertTrue(AppHost.texts(rt.mTtsView).toString(), AppHost.texts(rt.mTtsView).get(0).contains("It rises higher in March."));
        AppHost.screenshot(rt, "target/richtext-tts.png");

        // back closes the speech first, then the article
        rt.onBackPressed();
        assertTrue(shadowOf(tts).isShutdown() && !rt.mTtsView.isShown() && !rt.isFinishing());
    }

    @Test
    public void anArticleWithoutTextIsLeftOutAndTheRightPageReturned() throws Exception {
        ReaderActivity reader = openReader();
        turnPage(reader);
        // The article's file is emptied, and the finally block writes its bytes back, so later
        // tests in the run still find its text.
        File text = VPApplication.getInstance().getFileManager().getIssueArticleFile(101L, TIDES);
        byte[] kept = Files.readAllBytes(text.toPath());
        Files.write(text.toPath(), new byte[0]);
        try {
            leftOut(reader);
        } finally {
            Files.write(text.toPath(), kept);
        }
    }

    private static void leftOut(ReaderActivity reader) {
        // pages 2 and 3 now have one article with text: it opens at once, alone
        reader.findViewById(R.id.richTextButton).performClick();
        RichTextActivity rt = (RichTextActivity) AppHost.follow();
        // With Tides of spring left out, only the lighthouse has text. It opens at once as the
        // pager's only page.
        assertEquals(1, rt.pager.getAdapter().getCount());
        assertEquals(LIGHTHOUSE, (long) rt.getCurrentArticle().getId());
        assertTrue(shadowOf(rt).clickMenuItem(android.R.id.home));
        // Up's result carries a pagePosition extra of 2.
        assertEquals(2, shadowOf(rt).getResultIntent().getIntExtra("pagePosition", -1));
    }

    /** The rich text toolbar's button with the content description. */
    static View button(Activity rt, int description) {
        // The button is the shown ImageButton whose content description equals the string,
        // whatever its texts.
        View found = find(rt.getWindow().getDecorView(), ImageButton.class, null, rt.getString(description));
        assertTrue(rt.getString(description), found != null);
        return found;
    }

    /** Opens the reader on pages 2 and 3 and picks the article in the article flow. */
    static RichTextActivity openArticle(String title) {
        // This starts a fresh reader, so callers that already hold a reader use the other
        // overload.
        ReaderActivity reader = openReader();
        turnPage(reader);
        return openArticle(reader, title);
    }

    static RichTextActivity openArticle(ReaderActivity reader, String title) {
        // Expects the reader to show more than one article, so that the article list opens. Every
        // row whose texts include the title is clicked, and the activity that follows is returned.
        reader.findViewById(R.id.richTextButton).performClick();
        ListView list = find(AppHost.follow().getWindow().getDecorView(), ListView.class, null);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(title)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return (RichTextActivity) AppHost.follow();
    }

    /** Lets the strip's fling run frame by frame (it posts itself with no delay, so time must pass between its steps). */
    static void settle() {
        // One hundred steps of 16 ms move the simulated clock on by 1600 ms, and one main-looper
        // task runs after each step.
        for (int i = 0; i < 100; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static void tap(View view) {
        // Taps at the view's centre in window coordinates. The event goes through the root view,
        // so the hierarchy routes it as it would a finger. The up event comes 50 ms after the
        // down.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the app, downloads the free sample issue with articles and opens it in the reader. */
    static ReaderActivity openReader() {
        Activity newsstand = AppHost.startToNewsstand();
        assertTrue(AppHost.waitForTexts(newsstand, "Harbour Weekly March"));
        find(newsstand.getWindow().getDecorView(), IssueViewSmall.class, "Harbour Weekly March").findViewById(R.id.cover).performClick();
        AppHost.idle();
        final View main = newsstand.findViewById(R.id.main_newsstand_item);
        // Clicks Download only when it is shown, then waits until Read appears whichever way the
        // issue reached that state.
        if (find(main, Button.class, "Download") != null) { // the issue may stay downloaded from an earlier test of the run
            find(main, Button.class, "Download").performClick();
        }
        assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> find(main, Button.class, "Read") != null));
        find(main, Button.class, "Read").performClick();
        return (ReaderActivity) AppHost.follow();
    }

    /** Drags the reader's pages from right to left, as a finger turning the page. */
    static void turnPage(ReaderActivity reader) {
        View pages = reader.getReader();
        long t = SystemClock.uptimeMillis();
        // Drags at mid height from 90% to 10% of the width in ten moves 100 ms apart, then lifts
        // at 1100 ms. On a 1000-pixel-wide view the drag goes from 900 to 100 in 80-pixel steps.
        // Idling a second afterwards lets the page animation finish.
        float y = pages.getHeight() / 2f, from = pages.getWidth() * 0.9f, to = pages.getWidth() * 0.1f;
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.idle();
    }

    /** The pager's page of the article. */
    static RichTextWebView webView(RichTextActivity rt, long articleId) {
        // Only pages the pager has created are searched. Each is matched by its referenceId field,
        // read through reflection and compared with the boxed article id.
        for (int i = 0; i < rt.pager.getChildCount(); i++) {
            RichTextWebView page = (RichTextWebView) rt.pager.getChildAt(i);
            if (ReflectionHelpers.getField(page, "referenceId").equals(articleId)) {
                return page;
            }
        }
        throw new AssertionError("no page for article " + articleId);
    }

    /** The shown view of the class whose texts include the text (any text when null). */
    static <T extends View> T find(View view, Class<T> cls, String text) {
        return find(view, cls, text, null);
    }

    /** The same, and with the content description when one is given. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> cls, String text, String description) {
        // The search runs depth first and checks each view before its children, so an outer match
        // wins. A view counts only when it is shown, has the text among AppHost.texts when a text
        // is given, and has the given content description when one is given.
        if (cls.isInstance(view) && view.isShown() && (text == null || AppHost.texts(view).contains(text))
                && (description == null || description.contentEquals(String.valueOf(view.getContentDescription())))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls, text, description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
