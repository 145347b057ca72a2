package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

/**
 * A text box that the user can move and resize on a page. It wraps a TextView, because
 * TextView.setText(CharSequence) is final and subclasses need their own setText.
 * <p>
 * The text sits inside a transparent margin (R.dimen.textoverlay_margin) where, in resize mode, a
 * dashed frame and a handle at the bottom-right corner are drawn. A long press enters resize mode
 * (moving on from it drags the box). In resize mode, dragging the handle resizes the box, dragging
 * elsewhere starts a drag and drop with this view as local state, and a tap leaves resize mode. While preparedForDrag is set, the
 * next touch down starts the drag at once.
 */
public class TextViewExpandable extends FrameLayout {

    private static final Logger log = LoggerFactory.getLogger(TextViewExpandable.class);

    private static final int FRAME_COLOR = 0xff1e88e5;

    /**
     * True while the frame and handle are shown and touches move or resize the box.
     */
    protected boolean enableResizeMode = false;

    /**
     * While set, the next touch down starts a drag and clears it.
     */
    protected boolean preparedForDrag = false;

    private TextView mTextView;
    private OnSizeChangedListener mOnSizeChangedListener;

    private int mMargin;
    private int mMinWidth;
    private int mMinHeight;
    private int mTouchSlop;

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Touch state in resize mode
    private boolean mResizing;
    private boolean mMoved;
    private boolean mGestureInResizeMode;
    private float mDownRawX;
    private float mDownRawY;
    private int mDownWidth;
    private int mDownHeight;

    public TextViewExpandable(Context context) {
        super(context);
        init();
    }

    public TextViewExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewExpandable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mMargin = getResources().getDimensionPixelSize(R.dimen.textoverlay_margin);
        mMinWidth = getResources().getDimensionPixelSize(R.dimen.textoverlay_min_width);
        mMinHeight = getResources().getDimensionPixelSize(R.dimen.textoverlay_min_height);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mTextView = new TextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(mMargin, mMargin, mMargin, mMargin);
        addView(mTextView, params);

        float density = getResources().getDisplayMetrics().density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(FRAME_COLOR);
        mFramePaint.setStrokeWidth(Math.max(1f, density));
        mFramePaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
        mHandlePaint.setStyle(Paint.Style.FILL);
        mHandlePaint.setColor(FRAME_COLOR);

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                enableResizeMode(true);
                return true;
            }
        });
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /**
     * Size in sp, as TextView.setTextSize(float).
     */
    public void setTextSize(float size) {
        mTextView.setTextSize(size);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * Colours the text area only, so the margin holding the resize frame stays transparent.
     */
    @Override
    public void setBackgroundColor(int color) {
        mTextView.setBackgroundColor(color);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    public void enableResizeMode(boolean enable) {
        enableResizeMode = enable;
        mResizing = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (enableResizeMode) {
            float inset = mMargin / 2f;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mFramePaint);
            // The handle sits fully inside the bottom-right corner.
            float radius = Math.max(mMargin, 6 * getResources().getDisplayMetrics().density);
            float cx = getWidth() - radius;
            float cy = getHeight() - radius;
            canvas.drawCircle(cx, cy, radius, mHandlePaint);
            mHandlePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius / 3, mHandlePaint);
            mHandlePaint.setColor(FRAME_COLOR);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The wrapped TextView never gets touches: they all drive this box.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (preparedForDrag) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                preparedForDrag = false;
                startDrag();
            }
            return true;
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownRawX = event.getRawX();
            mDownRawY = event.getRawY();
            mDownWidth = getWidth();
            mDownHeight = getHeight();
            mMoved = false;
            mGestureInResizeMode = enableResizeMode;
            mResizing = enableResizeMode && isOnHandle(event.getX(), event.getY());
        }

        if (!mGestureInResizeMode) {
            // Taps and long presses as usual. Moving on after the long press has turned resize
            // mode on drags the box at once.
            boolean handled = super.onTouchEvent(event);
            if (enableResizeMode && action == MotionEvent.ACTION_MOVE && !mMoved && isBeyondSlop(event)) {
                mMoved = true;
                startDrag();
            }
            return handled;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (!mMoved && isBeyondSlop(event)) {
                    mMoved = true;
                    if (!mResizing) {
                        startDrag();
                        return true;
                    }
                }
                if (mResizing && mMoved) {
                    resizeTo((int) (mDownWidth + event.getRawX() - mDownRawX), (int) (mDownHeight + event.getRawY() - mDownRawY));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    // A tap ends the editing of position and size.
                    enableResizeMode(false);
                }
                mResizing = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mResizing = false;
                break;
        }
        return true;
    }

    private boolean isBeyondSlop(MotionEvent event) {
        return Math.abs(event.getRawX() - mDownRawX) > mTouchSlop || Math.abs(event.getRawY() - mDownRawY) > mTouchSlop;
    }

    private boolean isOnHandle(float x, float y) {
        float reach = Math.max(mMargin * 3, 24 * getResources().getDisplayMetrics().density);
        return x >= getWidth() - reach && y >= getHeight() - reach;
    }

    /**
     * Keeps the top-left corner, clamps to the minimum size and to the parent, and lays the box out
     * at once; onSizeChanged then tells the listener.
     */
    private void resizeTo(int width, int height) {
        int minWidth = mMinWidth + 2 * mMargin;
        int minHeight = mMinHeight + 2 * mMargin;
        width = Math.max(width, minWidth);
        height = Math.max(height, minHeight);
        View parent = (View) getParent();
        if (parent != null) {
            width = Math.max(minWidth, Math.min(width, parent.getWidth() - getLeft()));
            height = Math.max(minHeight, Math.min(height, parent.getHeight() - getTop()));
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
        }
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getLeft() + width, getTop() + height);
    }

    /**
     * Starts a drag and drop carrying this view as local state and hides the view until the
     * receiving listener shows it again.
     */
    @SuppressWarnings("deprecation")
    protected void startDrag() {
        log.debug("startDrag");
        ClipData data = ClipData.newPlainText("", "");
        startDrag(data, new View.DragShadowBuilder(this), this, 0);
        setVisibility(View.INVISIBLE);
    }
}
