package com.selsaria.viewerplus.viewer;

import static com.valnovex.host.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/** The reader, opened from the newsstand's read button on the downloaded free sample issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /** The newsstand the reader was opened from. */
    static Activity newsstand;

    /** Starts the app, downloads "Harbour Weekly March" with its download button and opens it with its read button. */
    public static ReaderActivity openReader() {
        return openReader("Read");
    }

    /** The same, with the read button showing the label ("Read now" while the issue still downloads). */
    static ReaderActivity openReader(String readLabel) {
        newsstand = AppHost.startToNewsstand();
        assertTrue(AppHost.waitForTexts(newsstand, "Harbour Weekly March"));
        View covers = newsstand.getWindow().getDecorView();
        find(covers, IssueViewSmall.class, "Harbour Weekly March").findViewById(R.id.cover).performClick();
        AppHost.idle();
        final View main = newsstand.findViewById(R.id.main_newsstand_item);
        assertNotNull(AppHost.texts(main).toString(), find(main, Button.class, "Download"));
        find(main, Button.class, "Download").performClick();
        assertTrue(AppHost.waitUntil(() -> find(main, Button.class, readLabel) != null));
        find(main, Button.class, readLabel).performClick();
        return (ReaderActivity) AppHost.follow();
    }

    @Test
    public void pagesShowAsASpreadInLandscapeAndOneInPortrait() {
        ReaderActivity reader = openReader();
        ReaderView spread = reader.getReader().getCurrentReaderView();
        assertNull(spread.pageViewLeft.mPdfPage);
        assertEquals(1, spread.pageViewRight.mPdfPage.pageData.getPosition());
        assertEquals("Page 1/4", label(reader));
        assertTrue(AppHost.waitUntil(() -> ReflectionHelpers.<Boolean>getField(spread.pageViewRight, "mPdfDrawn")));
        AppHost.screenshot(reader, "target/reader-landscape.png");

        rotate(reader, "w600dp-h800dp");
        assertTrue(AppHost.waitUntil(() -> reader.getReader().getCurrentReaderView() != spread
                && reader.getReader().getCurrentReaderView().pageViewRight == null));
        assertEquals(1, reader.getReader().getCurrentReaderView().pageViewLeft.mPdfPage.pageData.getPosition());
        assertEquals("Page 1/4", label(reader));
        PageView page = reader.getReader().getCurrentReaderView().pageViewLeft;
        assertTrue(AppHost.waitUntil(() -> ReflectionHelpers.<Boolean>getField(page, "mPdfDrawn")));
        AppHost.screenshot(reader, "target/reader-portrait.png");
    }



    public static String label(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.page_count_txt)).getText().toString();
    }

    /** Once the activity the reader started for a result has finished, hands its result to the reader as Android does. */
    public static void returnResult(Activity reader, Activity started) {
        assertTrue(AppHost.waitUntil(started::isFinishing));
        ShadowActivity shadow = shadowOf(started);
        shadowOf(reader).receiveResult(started.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        AppHost.idle();
    }

    /** Draws the window for half a second of frames, as a screen would (scrolling views move on while drawn). */
    public static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 25; i++) {
            decor.draw(canvas);
            AppHost.idle();
        }
    }

    /** A finger tapping the view at a point given as fractions of its size. */
    public static void tap(Activity activity, View view, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /** A finger drawn across the middle of the screen from x to x. */
    public static void swipe(Activity activity, float fromX, float toX) {
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        float y = decor.getHeight() / 2f;
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, toX, y, 0));
        AppHost.idle();
    }

    /** Two fingers on the middle of the screen moving from a distance apart to another. */
    public static void pinch(Activity activity, float fromDistance, float toDistance) {
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        float cx = decor.getWidth() / 2f;
        float cy = decor.getHeight() / 2f;
        decor.dispatchTouchEvent(pointers(down, down, MotionEvent.ACTION_DOWN, cx, cy, fromDistance, 1));
        decor.dispatchTouchEvent(pointers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromDistance, 2));
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(pointers(down, down + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, fromDistance + (toDistance - fromDistance) * i / 10, 2));
        }
        decor.dispatchTouchEvent(pointers(down, down + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toDistance, 2));
        decor.dispatchTouchEvent(pointers(down, down + 250, MotionEvent.ACTION_UP, cx, cy, toDistance, 1));
        AppHost.idle();
    }

    private static MotionEvent pointers(long down, long time, int action, float cx, float cy, float distance, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -distance : distance) / 2;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }


    /** Ends a finishing activity as Android does (pause, stop, destroy). */
    public static void close(Activity activity) {
        controller(activity).pause().stop().destroy();
        AppHost.idle();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> controller(Activity activity) {
        return ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(Activity.class, activity), ClassParameter.from(Intent.class, activity.getIntent()));
    }

    /** Turns the device: the reader handles the change itself (configChanges), as Android delivers it. */
    static void rotate(Activity activity, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller(activity).configurationChange();
        AppHost.idle();
    }
}
