/*
 * Reads an issue with progressive download switched on while the content server holds back pages.
 * The reader first shows page rasters for a spread. As held pages are released, it shows the
 * download progress and replaces each raster with the page's white PDF render, then hides the
 * progress once all pages have come. Pixel checks sample each page view drawn into a bitmap. The
 * hold and the download switch are reset after each test.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.TrayTest;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** Reading an issue that still downloads: its progress shows and pages appear as they arrive. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageDownloadTest {

    @After
    public void release() {
        // Runs even when the test fails, so held pages do not block later tests and progressive
        // download returns to off.
        ContentServer.releasePages();
        progressiveDownload("false");
    }

    /** The app configured for progressive download or not (its configuration's downloadManager switch). */
    public static void progressiveDownload(String enabled) {
        // The value is a string, "true" or "false", written into the configuration's
        // downloadManager section.
        TrayTest.configuration("downloadManager").put("enableProgressiveDownload", enabled);
    }

    @Test
    public void pagesAppearAsTheyArrive() {
        progressiveDownload("true");
        ContentServer.holdPages(2);
        final ReaderActivity reader = ReaderTest.openReader("Read now");
        ReaderTest.swipe(reader, 700, 100);
        // The swipe must land on the spread of pages 2 and 3.
        assertTrue(AppHost.waitUntil(() -> ReaderTest.label(reader).equals("Page 2 - 3/4")));
        final ReaderView spread = reader.getReader().getCurrentReaderView();
        final TextView progress = (TextView) reader.findViewById(R.id.progress_text_view_viewer);
        assertTrue(AppHost.waitUntil(() -> isRaster(spread.pageViewLeft) && isRaster(spread.pageViewRight)));
        assertFalse(progress.isShown());

        // With the hold moved to 3, the progress must read 50%, and the left page must switch to
        // its PDF while the right keeps its raster.
        ContentServer.holdPages(3);
        assertTrue(AppHost.waitUntil(() -> progress.isShown() && progress.getText().toString().equals("50%")));
        assertTrue(AppHost.waitUntil(() -> isWhite(spread.pageViewLeft)));
        assertTrue(isRaster(spread.pageViewRight));
        AppHost.screenshot(reader, "target/reader-arriving.png");

        ContentServer.releasePages();
        assertTrue(AppHost.waitUntil(() -> isWhite(spread.pageViewRight) && !progress.isShown()));
    }

    /** The page's raster shows (the magazine's colour, away from the raster's texts). */
    private static boolean isRaster(View page) {
        int p = pixel(page);
        // Sums the channel distances to the colour 0x2a6f97 and accepts under 40: a pixel of 0x30,
        // 0x70, 0x90 gives 6+1+7 = 14 and passes.
        return Math.abs(Color.red(p) - 0x2a) + Math.abs(Color.green(p) - 0x6f) + Math.abs(Color.blue(p) - 0x97) < 40;
    }

    /** The page's PDF shows (the renderer stand-in leaves it white). */
    private static boolean isWhite(View page) {
        return pixel(page) == Color.WHITE;
    }

    private static int pixel(View page) {
        // Draws the whole view into a bitmap of its own size and samples one point at 70% across
        // and 40% down, for example (280, 240) for a 400 by 600 view.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap.getPixel(page.getWidth() * 7 / 10, page.getHeight() * 4 / 10);
    }
}
