/*
 * Checks the banners shown in the reader: the footer banner and the pre-cover banner on the left
 * page, their behaviour across page changes and rotation, the interstitial after five swipes, and
 * the video a footer tap opens. openFreeIssue first refreshes the newsstand so banners are fetched
 * from the test content server, then downloads and opens the free issue. swipe sends a synthetic
 * fling and waits for the reader's page change counter to move. button finds a shown button by any
 * of several labels, and touches go through ReaderAnnotationsTest.touch.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.ui.ads.BannerView;
import com.selsaria.viewerplus.ui.ads.InterstitialBannerView;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

/** The reader's banners (footer, pre-cover, interstitial) and the video banner action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderBannerTest {

    @Test
    public void readerShowsTheFooterAndPreCoverBanners() {
        final ReaderActivity reader = (ReaderActivity) openFreeIssue();
        final BannerView footer = (BannerView) reader.findViewById(R.id.banner_footer_expandable);
        // The tests first wait for the footer to be shown with a loaded bitmap, since the image
        // may arrive after the reader opens.
        assertTrue(AppHost.waitUntil(() -> footer.isShown() && footer.getBitmap() != null));
        // The pre-cover banner sits inside the left page view and is found by its tag.
        BannerView preCover = (BannerView) reader.mReaderView.getCurrentReaderView().pageViewLeft.findViewWithTag("preCover");
        assertTrue(AppHost.waitUntil(() -> preCover.isShown() && preCover.getBitmap() != null));
        assertEquals(BannerPosition.VIEWER_PRE_COVER, preCover.getmBannerPosition());
        AppHost.screenshot(reader, "target/reader-banners.png");
    }

    @Test
    public void footerBannerFollowsTheViewSpaceOfThePages() {
        final ReaderActivity reader = (ReaderActivity) openFreeIssue();
        final BannerView footer = (BannerView) reader.findViewById(R.id.banner_footer_expandable);
        assertTrue(AppHost.waitUntil(() -> footer.isShown() && footer.getBitmap() != null));
        // the sample's footer banner is off on pages 2 and 3
        swipe(reader, -1);
        assertTrue(AppHost.waitUntil(() -> !footer.isShown()));
        swipe(reader, 1);
        assertTrue(AppHost.waitUntil(() -> footer.isShown() && footer.getBitmap() != null));
    }

    @Test
    public void tapOnTheFooterBannerPlaysItsVideo() {
        final ReaderActivity reader = (ReaderActivity) openFreeIssue();
        final BannerView footer = (BannerView) reader.findViewById(R.id.banner_footer_expandable);
        assertTrue(AppHost.waitUntil(() -> footer.isShown() && footer.getBitmap() != null));
        // first a finger that slides off the banner
        float x = footer.getWidth() / 2f;
        float y = footer.getHeight() / 2f;
        ReaderAnnotationsTest.touch(footer, MotionEvent.ACTION_DOWN, x, y);
        ReaderAnnotationsTest.touch(footer, MotionEvent.ACTION_MOVE, x, y - 200);
        ReaderAnnotationsTest.touch(footer, MotionEvent.ACTION_UP, x, y - 200);
        footer.performClick();
        Activity video = AppHost.follow();
        // The activity class is compared by name, and the video address is read from the VIDEO_URL
        // extra.
        assertEquals("com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity", video.getClass().getName());
        assertEquals("http://127.0.0.1:18080/media/lighthouse.mp4", video.getIntent().getStringExtra("VIDEO_URL"));
    }

    @Test
    public void anExpandedFooterBannerStaysExpandedOnRotation() {
        final ReaderActivity reader = (ReaderActivity) openFreeIssue();
        final BannerView footer = (BannerView) reader.findViewById(R.id.banner_footer_expandable);
        assertTrue(AppHost.waitUntil(() -> footer.isShown() && footer.getBitmap() != null));
        // A bottom margin of 0 is taken as the expanded state.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) footer.getLayoutParams()).bottomMargin);
        final Bitmap landscape = footer.getBitmap();
        // Rotating to portrait must reload the banner, which shows as a new bitmap object. Ten
        // idle passes then let layout settle before the margin is checked again.
        ReaderTest.rotate(reader, "w600dp-h800dp");
        assertTrue(AppHost.waitUntil(() -> footer.getBitmap() != landscape));
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        assertEquals(0, ((ViewGroup.MarginLayoutParams) footer.getLayoutParams()).bottomMargin);
    }

    @Test
    public void interstitialEveryFiveSwipesClosesOnItsButton() {
        final ReaderActivity reader = (ReaderActivity) openFreeIssue();
        final ViewGroup container = (ViewGroup) reader.findViewById(R.id.squared_banner_container);
        // Odd swipes go forward and even ones back, so five swipes stay near the start. The
        // container must stay empty until the fifth swipe.
        for (int swipe = 1; swipe <= 5; swipe++) {
            assertEquals(0, container.getChildCount());
            swipe(reader, swipe % 2 == 1 ? -1 : 1);
        }
        assertTrue(AppHost.waitUntil(() -> container.getChildCount() == 1 && container.getChildAt(0).isShown()));
        AppHost.screenshot(reader, "target/interstitial.png");
        InterstitialBannerView interstitial = (InterstitialBannerView) container.getChildAt(0);
        // The close control is the interstitial's ImageButton, and clicking it must empty the
        // container.
        AppHost.find(interstitial, android.widget.ImageButton.class, null).performClick();
        AppHost.idle();
        assertEquals(0, container.getChildCount());
    }

    /** A horizontal fling over the reader: direction -1 goes to the next page, 1 to the previous one. */
    static void swipe(final ReaderActivity reader, int direction) {
        // pageChangeCount is read before the gesture, so the wait below ends on the change this
        // gesture causes.
        final int count = reader.pageChangeCount;
        long t = android.os.SystemClock.uptimeMillis();
        float y = reader.mReaderView.getHeight() / 2f;
        float x = reader.mReaderView.getWidth() / 2f;
        // Down at the centre, three moves 80 px apart at 10 ms steps, then up 300 px from the
        // start at 40 ms. For direction -1 the finger moves left, which must turn to the next
        // page.
        reader.mReaderView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            reader.mReaderView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x + direction * 80 * i, y, 0));
        }
        reader.mReaderView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, x + direction * 300, y, 0));
        assertTrue(AppHost.waitUntil(() -> reader.pageChangeCount != count));
    }

    /** Fetches the banners (newsstand refresh), downloads the free issue with its own button and reads it. */
    static Activity openFreeIssue() {
        final Activity newsstand = AppHost.startToNewsstand();
        assertTrue(AppHost.waitForTexts(newsstand, "Harbour Weekly March"));
        final List<String> log = ContentServer.start().log;
        // catalogs holds how many catalog requests came before the refresh, so the wait below can
        // tell when a new one arrives.
        final int catalogs = Collections.frequency(log, "GET /catalog/valnovex");
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        // the fetch has downloaded every banner when the catalog is fetched again
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(log, "GET /catalog/valnovex") > catalogs
                && newsstand.findViewById(R.id.catalog_bottom_banner).isShown()));
        AppHost.find(newsstand.findViewById(R.id.vertical_cover_view), IssueViewSmall.class, "Harbour Weekly March").findViewById(R.id.cover).performClick();
        AppHost.idle();
        final View main = newsstand.findViewById(R.id.main_newsstand_item);
        // an earlier test in this process may have downloaded it already
        Button download = button(main, "DOWNLOAD", "Download");
        if (download != null) {
            download.performClick();
        }
        assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> button(main, "READ", "Read") != null));
        button(main, "READ", "Read").performClick();
        Activity reader = AppHost.follow();
        assertTrue(reader instanceof ReaderActivity);
        return reader;
    }

    static Button button(View view, String... labels) {
        // Only shown buttons match, so a hidden Download or Read left in the layout is skipped.
        // The search is depth-first, parent before children.
        if (view instanceof Button && view.isShown()) {
            for (String label : labels) {
                // contentEquals compares against the CharSequence text without turning it into a
                // String first.
                if (label.contentEquals(((Button) view).getText())) {
                    return (Button) view;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), labels);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
