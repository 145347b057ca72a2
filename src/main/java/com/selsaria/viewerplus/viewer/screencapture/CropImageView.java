/*
 * Lets the user choose part of a bitmap. The image is fitted into the view in mImageRect, and the
 * crop frame mCropRect is held in the same view coordinates. onSizeChanged computes the image
 * rectangle and resets the frame, which depends on the view having a size. A touch on ACTION_DOWN
 * is classified into edge bit flags or MOVE and stored in mTouchedEdges. Each ACTION_MOVE then
 * shifts those edges by the finger's delta, clamped to the image and a minimum frame size.
 * getCroppedImage() scales the frame back into bitmap pixels.
 */
package com.selsaria.viewerplus.viewer.screencapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/**
 * Shows a bitmap fitted in the view with a crop frame over it. The user moves the frame by
 * dragging inside it and resizes it by dragging its edges or corners; getCroppedImage() returns
 * the framed part of the bitmap at full resolution.
 */
public class CropImageView extends View {

    private static final Logger log = LoggerFactory.getLogger(CropImageView.class);

    /** Guidelines never shown. */
    public static final int GUIDELINES_OFF = 0;
    /** Guidelines shown while the frame is being touched. */
    public static final int GUIDELINES_ON_TOUCH = 1;
    /** Guidelines always shown. */
    public static final int GUIDELINES_ON = 2;

    /** Share of the image covered by the first frame, on its limiting side. */
    private static final float INITIAL_FRAME_SCALE = 0.8f;

    /**
     * Bit flags. A corner touch combines two of them, for example LEFT | TOP = 3. MOVE is used
     * alone and never combined with an edge.
     */
    private static final int NONE = 0;
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    private static final int MOVE = 16;

    private final Bitmap mBitmap;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Where the bitmap is drawn, in view coordinates. */
    private final RectF mImageRect = new RectF();
    /** The crop frame, in view coordinates, always inside mImageRect. */
    private final RectF mCropRect = new RectF();

    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private int mGuidelines = GUIDELINES_ON_TOUCH;

    /**
     * Set once from dp: 24dp is the grab distance around an edge, 40dp the smallest frame side,
     * and 16dp the length of each corner mark arm.
     */
    private final float mTouchRadius;
    private final float mMinFrameSize;
    private final float mCornerLength;

    /**
     * NONE when no gesture is active. Otherwise it holds the edges chosen at ACTION_DOWN for the
     * whole drag, and onDraw uses it to show ON_TOUCH guidelines.
     */
    private int mTouchedEdges = NONE;
    /**
     * The previous touch point, so each move applies only the delta since the last event.
     */
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context, Bitmap bitmap) {
        super(context);
        mBitmap = bitmap;

        mTouchRadius = dp(24);
        mMinFrameSize = dp(40);
        mCornerLength = dp(16);

        mShadePaint.setColor(0xaa000000);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(dp(1.5f));
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setColor(0xaaffffff);
        mGuidelinePaint.setStrokeWidth(dp(1));
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStrokeWidth(dp(4));
    }

    /**
     * Sets the shape of the frame shown at first: the largest frame of this ratio that fits in
     * INITIAL_FRAME_SCALE of the image, centred. The user may resize it freely afterwards.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        // Before the first onSizeChanged the image rectangle is empty. The ratio is only stored
        // then, and resetCropRect() applies it once the view is sized.
        if (!mImageRect.isEmpty()) {
            resetCropRect();
            invalidate();
        }
    }

    /**
     * One of GUIDELINES_OFF (0), GUIDELINES_ON_TOUCH (1), GUIDELINES_ON (2): when the rule-of-thirds
     * lines are drawn in the frame.
     */
    public void setGuidelines(int guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    /**
     * The part of the bitmap inside the frame, at the bitmap's own resolution.
     */
    public Bitmap getCroppedImage() {
        if (mImageRect.isEmpty()) {
            // Before layout there is no frame, so the whole bitmap is returned uncropped.
            return mBitmap;
        }
        // Bitmap pixels per view pixel. The fit keeps proportions, so one factor serves both axes.
        // Example: bitmap 2000x1000 in a 1000x1000 view gives an image rect of 0,250..1000,750 and
        // scale 2. A frame at 100,300 sized 400x200 maps to x=200, y=100, 800x400.
        float scale = mBitmap.getWidth() / mImageRect.width();
        int x = clamp(Math.round((mCropRect.left - mImageRect.left) * scale), 0, mBitmap.getWidth() - 1);
        int y = clamp(Math.round((mCropRect.top - mImageRect.top) * scale), 0, mBitmap.getHeight() - 1);
        // Clamping keeps the crop at least 1 px wide and tall and inside the bitmap. x is at most
        // width-1, so the upper bound for the size is always at least 1.
        int width = clamp(Math.round(mCropRect.width() * scale), 1, mBitmap.getWidth() - x);
        int height = clamp(Math.round(mCropRect.height() * scale), 1, mBitmap.getHeight() - y);
        log.debug("crop " + x + "," + y + " " + width + "x" + height);
        return Bitmap.createBitmap(mBitmap, x, y, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fit the bitmap in the view, centred, keeping its proportions.
        float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
        // Example: bitmap 2000x1000 in a 1000x1000 view gives scale min(0.5, 1.0) = 0.5. The image
        // is 1000x500 and is centred at top 250.
        float imageWidth = mBitmap.getWidth() * scale;
        float imageHeight = mBitmap.getHeight() * scale;
        mImageRect.set((w - imageWidth) / 2, (h - imageHeight) / 2, (w + imageWidth) / 2, (h + imageHeight) / 2);
        // Every size change replaces the user's frame with a fresh centred one.
        resetCropRect();
    }

    private void resetCropRect() {
        // Starts at 80% of the image width and shrinks when the ratio's height would not fit. For
        // a 1000x500 image at 1:1, the 800 width gives height 800 > 400, so the frame becomes
        // 400x400, centred.
        float maxWidth = mImageRect.width() * INITIAL_FRAME_SCALE;
        float maxHeight = mImageRect.height() * INITIAL_FRAME_SCALE;
        float width = maxWidth;
        float height = width * mAspectRatioY / mAspectRatioX;
        if (height > maxHeight) {
            height = maxHeight;
            width = height * mAspectRatioX / mAspectRatioY;
        }
        float cx = mImageRect.centerX();
        float cy = mImageRect.centerY();
        mCropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);

        // Shade outside the frame
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mShadePaint);
        // The top and bottom bands span the full image width. The two side pieces fill only the
        // rows between them, so no area is shaded twice.
        canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
        canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mShadePaint);

        // With GUIDELINES_ON_TOUCH the lines show only while a drag holds edges. ACTION_DOWN and
        // ACTION_UP invalidate so they appear and disappear.
        if (mGuidelines == GUIDELINES_ON || (mGuidelines == GUIDELINES_ON_TOUCH && mTouchedEdges != NONE)) {
            float thirdWidth = mCropRect.width() / 3;
            float thirdHeight = mCropRect.height() / 3;
            // Two vertical and two horizontal lines at one and two thirds divide the frame into
            // nine cells.
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(mCropRect.left + thirdWidth * i, mCropRect.top, mCropRect.left + thirdWidth * i, mCropRect.bottom, mGuidelinePaint);
                canvas.drawLine(mCropRect.left, mCropRect.top + thirdHeight * i, mCropRect.right, mCropRect.top + thirdHeight * i, mGuidelinePaint);
            }
        }

        // The border and corners are drawn last so they sit over the shade and the guidelines.
        canvas.drawRect(mCropRect, mBorderPaint);

        // Corner marks
        float l = mCropRect.left, t = mCropRect.top, r = mCropRect.right, b = mCropRect.bottom, c = mCornerLength;
        // Each corner gets two thick arms of mCornerLength running inward along its two sides.
        canvas.drawLine(l, t, l + c, t, mCornerPaint);
        canvas.drawLine(l, t, l, t + c, mCornerPaint);
        canvas.drawLine(r, t, r - c, t, mCornerPaint);
        canvas.drawLine(r, t, r, t + c, mCornerPaint);
        canvas.drawLine(l, b, l + c, b, mCornerPaint);
        canvas.drawLine(l, b, l, b - c, mCornerPaint);
        canvas.drawLine(r, b, r - c, b, mCornerPaint);
        canvas.drawLine(r, b, r, b - c, mCornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchedEdges = findTouchedEdges(x, y);
                mLastX = x;
                mLastY = y;
                invalidate();
                // Returning false for a touch that hits neither frame nor edges means this view
                // gets no further events of that gesture.
                return mTouchedEdges != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mTouchedEdges != NONE) {
                    // While nothing was grabbed, moves are still consumed but change nothing.
                    moveEdges(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the gesture clears the grab, which also hides ON_TOUCH guidelines.
                mTouchedEdges = NONE;
                invalidate();
                return true;
        }
        return false;
    }

    private int findTouchedEdges(float x, float y) {
        // The test box is the frame enlarged by the touch radius, so edges can be grabbed from
        // just outside the frame.
        boolean withinX = x > mCropRect.left - mTouchRadius && x < mCropRect.right + mTouchRadius;
        boolean withinY = y > mCropRect.top - mTouchRadius && y < mCropRect.bottom + mTouchRadius;
        if (!withinX || !withinY) {
            return NONE;
        }
        int edges = NONE;
        // Left is checked before right, and top before bottom. When the frame is narrower than
        // twice the radius, a touch near both edges takes the left or top one.
        if (Math.abs(x - mCropRect.left) < mTouchRadius) {
            edges |= LEFT;
        } else if (Math.abs(x - mCropRect.right) < mTouchRadius) {
            edges |= RIGHT;
        }
        if (Math.abs(y - mCropRect.top) < mTouchRadius) {
            edges |= TOP;
        } else if (Math.abs(y - mCropRect.bottom) < mTouchRadius) {
            edges |= BOTTOM;
        }
        // An interior touch farther than the radius from every edge drags the whole frame.
        if (edges == NONE && mCropRect.contains(x, y)) {
            edges = MOVE;
        }
        return edges;
    }

    private void moveEdges(float dx, float dy) {
        if (mTouchedEdges == MOVE) {
            // Limits the shift so the frame stays inside the image. If the frame's left side is 10
            // px from the image's left edge, a drag of -30 moves it only -10.
            dx = Math.max(mImageRect.left - mCropRect.left, Math.min(dx, mImageRect.right - mCropRect.right));
            dy = Math.max(mImageRect.top - mCropRect.top, Math.min(dy, mImageRect.bottom - mCropRect.bottom));
            mCropRect.offset(dx, dy);
            return;
        }
        if ((mTouchedEdges & LEFT) != 0) {
            // Each edge stops at the image border and keeps at least mMinFrameSize from the
            // opposite edge. The frame does not keep the aspect ratio while it is resized.
            mCropRect.left = Math.max(mImageRect.left, Math.min(mCropRect.left + dx, mCropRect.right - mMinFrameSize));
        }
        if ((mTouchedEdges & RIGHT) != 0) {
            mCropRect.right = Math.min(mImageRect.right, Math.max(mCropRect.right + dx, mCropRect.left + mMinFrameSize));
        }
        if ((mTouchedEdges & TOP) != 0) {
            mCropRect.top = Math.max(mImageRect.top, Math.min(mCropRect.top + dy, mCropRect.bottom - mMinFrameSize));
        }
        if ((mTouchedEdges & BOTTOM) != 0) {
            mCropRect.bottom = Math.min(mImageRect.bottom, Math.max(mCropRect.bottom + dy, mCropRect.top + mMinFrameSize));
        }
    }

    private static int clamp(int value, int min, int max) {
        // When max is below min, the result is min.
        return Math.max(min, Math.min(value, max));
    }

    private float dp(float value) {
        // Left unrounded, since it feeds float paint widths and touch distances.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
