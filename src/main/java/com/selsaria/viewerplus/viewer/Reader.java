/*
 * Pages through adapter views sideways, keeping at most three children in a SparseArray keyed by
 * adapter index and placing them on every layout pass from mCurrent and the strip offset mXOffset.
 * Touches go through feedDetectors to a GestureDetector and a ScaleGestureDetector: drags change
 * mXOffset or pan the zoomed page, and pinches change mScale, mPanX and mPanY, which applyZoom
 * puts on the current view only. A page turn animates mXOffset with a Scroller driven by the
 * mStepper runnable, and finishMove then changes mCurrent and requests layout. onLayout in turn
 * posts mNotifyMove, so onMoveToChild and onSettle run after the new view is placed.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager over the ReaderViews of a ReaderPageAdapter. It keeps the current view and its
 * two neighbours, follows the finger while swiping, turns the page on a fling or a long enough
 * drag, and zooms the current view with a pinch. In DRAWING mode the touches go to the page views.
 *
 * Hooks for subclasses: onChildSetup when a view is created, onMoveToChild once the new current
 * view is laid out, onLeaveChild while the old one is still current, onSettle/onUnsettle around
 * zoom changes, onNotInUse when a view is dropped and onStartDraw when a drawing starts on a page.
 */
public class Reader extends AdapterView<Adapter> implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private static final Logger log = LoggerFactory.getLogger(Reader.class);

    public enum Mode {
        VIEWING, DRAWING
    }

    /**
     * Space in pixels between neighbouring views, so one page turn moves the strip by width plus
     * GAP.
     */
    private static final int GAP = 20;
    /**
     * onScale clamps the zoom between MIN_SCALE and MAX_SCALE.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;
    /**
     * Length in milliseconds of the Scroller animation for a page turn or a snap back.
     */
    private static final int MOVE_DURATION = 300;
    /** Part of the width a drag must cover to turn the page when released. */
    private static final float MOVE_THRESHOLD = 0.3f;

    private Adapter mAdapter;
    /**
     * After a layout pass this holds only indexes mCurrent - 1 to mCurrent + 1 that exist in the
     * adapter.
     */
    private final SparseArray<View> mChildViews = new SparseArray<View>(3);

    /**
     * Stays -1 until the first layout with pages, which clamps it into the adapter range.
     */
    private int mCurrent = -1;
    /** Index last reported to onMoveToChild, -1 when none is. */
    private int mMovedTo = -1;
    private int mLayoutOrientation = Configuration.ORIENTATION_UNDEFINED;

    /** Horizontal offset of the whole strip while swiping. */
    private int mXOffset;
    /**
     * Zoom state of the current view only, with the pivot at its top-left corner; panBy keeps each
     * pan between size - size * mScale and 0.
     */
    private float mScale = 1.0f;
    private float mPanX;
    private float mPanY;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    /**
     * Offset the running animation heads for: 0 is a snap back, and a negative or positive value
     * turns forward or back, as finishMove reads it.
     */
    private int mMoveTarget;
    private boolean mAnimating;
    private boolean mScaling;
    private boolean mIntercepting;
    private float mDownX;
    private float mDownY;
    /**
     * Time and action of the last event given to the detectors, used by feedDetectors to drop the
     * second delivery of the same event.
     */
    private long mLastFedTime = -1;
    private int mLastFedAction = -1;

    private Mode mMode = Mode.VIEWING;
    private boolean mContinuousMode = true;
    private boolean mManhattanMode;
    private boolean mDeleteMode;

    /**
     * Reposts itself until the Scroller finishes, asking for a layout at each step so the strip
     * follows the animated offset.
     */
    private final Runnable mStepper = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                mXOffset = mScroller.getCurrX();
                requestLayout();
                post(this);
            } else {
                mAnimating = false;
                // Lands exactly on the target before finishMove reads mMoveTarget and resets the
                // offset.
                mXOffset = mScroller.getFinalX();
                finishMove();
            }
        }
    };

    /**
     * Posted from onLayout so the hooks run once the new current view has been placed; the
     * mMovedTo check keeps a repeated post from calling them twice.
     */
    private final Runnable mNotifyMove = new Runnable() {
        @Override
        public void run() {
            View v = mChildViews.get(mCurrent);
            if (v != null && mMovedTo != mCurrent) {
                mMovedTo = mCurrent;
                onMoveToChild(mCurrent);
                onSettle(v);
            }
        }
    };

    public Reader(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // Four times the platform minimum, so only a firm fling turns the page.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
        setBackgroundColor(Color.DKGRAY);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /*
     * ADAPTER
     */
    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Releasing first lets the old adapter's views get onNotInUse before they are dropped.
        releaseChildren();
        mAdapter = adapter;
        // With both indexes at -1, the next layout clamps mCurrent to 0 and posts mNotifyMove for
        // it.
        mCurrent = -1;
        mMovedTo = -1;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mChildViews.get(mCurrent);
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /**
     * Shows the view at index i. Indexes outside the adapter are ignored. The view being left gets
     * onLeaveChild before the change, the new one onMoveToChild once it is laid out.
     */
    public void setDisplayedViewIndex(int i) {
        // A null adapter or an index outside 0 to count - 1 is only logged.
        if (mAdapter == null || i < 0 || i >= mAdapter.getCount()) {
            log.debug("setDisplayedViewIndex ignored: " + i);
            return;
        }
        if (i == mCurrent) {
            return;
        }
        stopAnimation();
        // onLeaveChild is called only for a view that was announced through onMoveToChild, so the
        // two hooks stay paired.
        if (mCurrent != -1 && mMovedTo == mCurrent) {
            onLeaveChild(mCurrent);
        }
        // Must come before mCurrent changes, since resetZoom works on the view at mCurrent.
        resetZoom();
        mCurrent = i;
        mXOffset = 0;
        requestLayout();
    }

    public boolean moveToNext() {
        return startMove(1);
    }

    public boolean moveToPrevious() {
        return startMove(-1);
    }

    /*
     * STATE
     */
    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setContinuousMode(boolean continuousMode) {
        mContinuousMode = continuousMode;
    }

    public boolean isContinuousMode() {
        return mContinuousMode;
    }

    public void setManhattanMode(boolean manhattanMode) {
        mManhattanMode = manhattanMode;
    }

    public boolean isManhattanMode() {
        return mManhattanMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;
    }

    public boolean isDeleteMode() {
        return mDeleteMode;
    }

    public float getScale() {
        return mScale;
    }

    public ReaderView getCurrentReaderView() {
        return (ReaderView) mChildViews.get(mCurrent);
    }

    /**
     * Every ReaderView alive: the current one and its neighbours.
     */
    public List<ReaderView> getCurrentReaderViews() {
        // Views come in ascending index order, as SparseArray keeps its keys sorted.
        List<ReaderView> views = new ArrayList<ReaderView>();
        for (int i = 0; i < mChildViews.size(); i++) {
            View v = mChildViews.valueAt(i);
            if (v instanceof ReaderView) {
                views.add((ReaderView) v);
            }
        }
        return views;
    }

    /**
     * The pages of the current view, left first. A missing page (or a blank placeholder) is null.
     */
    public Pair<IPage, IPage> getCurrentIPages() {
        ReaderView rv = getCurrentReaderView();
        IPage left = null;
        IPage right = null;
        if (rv != null) {
            left = rv.getLeftPage();
            right = rv.getRightPage();
        }
        return new Pair<IPage, IPage>(left, right);
    }

    /*
     * HOOKS
     */
    protected void onChildSetup(int i, View v) {
    }

    protected void onMoveToChild(int i) {
    }

    protected void onLeaveChild(int i) {
    }

    protected void onSettle(View v) {
    }

    protected void onUnsettle(View v) {
    }

    protected void onNotInUse(View v) {
    }

    /**
     * Called by a PageView when a finger goes down on it in DRAWING mode, before the stroke.
     */
    protected void onStartDraw(PageView pageView) {
        log.debug("onStartDraw");
    }

    /*
     * LAYOUT
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        for (int i = 0; i < mChildViews.size(); i++) {
            mChildViews.valueAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no pages or a zero size nothing is placed, and mCurrent is left as it is.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        if (width == 0 || height == 0) {
            return;
        }

        int orientation = getResources().getConfiguration().orientation;
        // The first layout only records the orientation; a later one with another orientation
        // rebuilds every view.
        if (mLayoutOrientation != Configuration.ORIENTATION_UNDEFINED && orientation != mLayoutOrientation) {
            rebuildForOrientation();
        }
        mLayoutOrientation = orientation;

        if (mCurrent < 0 || mCurrent >= mAdapter.getCount()) {
            // Example: -1 after setAdapter becomes 0, and 10 with 5 views becomes 4.
            mCurrent = Math.max(0, Math.min(mCurrent, mAdapter.getCount() - 1));
        }

        // Drop the views that are no longer next to the current one
        for (int i = mChildViews.size() - 1; i >= 0; i--) {
            int index = mChildViews.keyAt(i);
            // The count check also drops views past the end when the adapter has shrunk.
            if (index < mCurrent - 1 || index > mCurrent + 1 || index >= mAdapter.getCount()) {
                View v = mChildViews.valueAt(i);
                mChildViews.removeAt(i);
                onNotInUse(v);
                // The InLayout variant removes the view without asking for another layout while
                // one is running.
                removeViewInLayout(v);
            }
        }

        for (int index = mCurrent - 1; index <= mCurrent + 1; index++) {
            if (index < 0 || index >= mAdapter.getCount()) {
                continue;
            }
            View v = getOrCreateChild(index, width, height);
            // Example: width 1000 and offset -300 put the previous view at -1320, the current one
            // at -300 and the next one at 720.
            int x = (index - mCurrent) * (width + GAP) + mXOffset;
            v.layout(x, 0, x + width, height);
            if (index == mCurrent) {
                applyZoom(v);
            }
        }

        // While an animation runs the notice waits, because finishMove requests the layout that
        // then posts it.
        if (mMovedTo != mCurrent && !mAnimating) {
            removeCallbacks(mNotifyMove);
            post(mNotifyMove);
        }
    }

    /**
     * New views get no convertView, go in at child index 0, and are measured to the given size at
     * once because this runs inside onLayout.
     */
    private View getOrCreateChild(int index, int width, int height) {
        View v = mChildViews.get(index);
        if (v == null) {
            v = mAdapter.getView(index, null, this);
            LayoutParams params = v.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(v, 0, params, true);
            mChildViews.put(index, v);
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            onChildSetup(index, v);
        }
        return v;
    }

    /**
     * After a rotation the adapter has another number of pages per view: the views are built
     * again and the index is found from the first page shown before.
     */
    private void rebuildForOrientation() {
        Pair<IPage, IPage> pages = getCurrentIPages();
        // The left page is taken first, and the right one is taken only when the left one is null.
        IPage page = pages.first != null ? pages.first : pages.second;
        releaseChildren();
        if (page != null) {
            int pagePosition = page.getPosition() - 1;
            int pagesPerView = getPagesPerView();
            // Example: page position 6 gives pagePosition 5, and with 2 pages per view the index
            // is 5 / 2 + 5 % 2 = 3.
            mCurrent = pagePosition / pagesPerView + pagePosition % pagesPerView;
        }
        // When no page was found the old index is kept, clamped into the new adapter range.
        mCurrent = Math.max(0, Math.min(mCurrent, mAdapter.getCount() - 1));
        // Resetting mMovedTo makes the next layout post onMoveToChild for the rebuilt view.
        mMovedTo = -1;
        mXOffset = 0;
        mScale = 1.0f;
        mPanX = mPanY = 0;
    }

    /**
     * The single-page setting wins; otherwise portrait uses the configured count (1 without a
     * configuration), landscape uses the static landscape count, and zero or less becomes 1.
     */
    private int getPagesPerView() {
        ReaderActivity.ReaderConfiguration configuration = getContext() instanceof ReaderActivity
                ? ((ReaderActivity) getContext()).getReaderConfiguration() : null;
        if (configuration != null && configuration.singlePageEnabled) {
            return 1;
        }
        int pagesPerView = 1;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (configuration != null) {
                pagesPerView = configuration.numPagesInPortrait;
            }
        } else {
            pagesPerView = ReaderActivity.ReaderConfiguration.numPagesInLandscape;
        }
        return pagesPerView > 0 ? pagesPerView : 1;
    }

    private void releaseChildren() {
        // Stops the stepper first so it cannot run a move on views that are about to be cleared.
        stopAnimation();
        for (int i = 0; i < mChildViews.size(); i++) {
            onNotInUse(mChildViews.valueAt(i));
        }
        mChildViews.clear();
        removeAllViewsInLayout();
    }

    /*
     * ZOOM
     */
    private void applyZoom(View v) {
        // A pivot at the top-left makes mPanX and mPanY the screen position of the view's top-left
        // corner.
        v.setPivotX(0);
        v.setPivotY(0);
        v.setScaleX(mScale);
        v.setScaleY(mScale);
        v.setTranslationX(mPanX);
        v.setTranslationY(mPanY);
    }

    private void resetZoom() {
        View v = mChildViews.get(mCurrent);
        // onUnsettle is called only when the view really was zoomed.
        boolean wasZoomed = mScale != 1.0f;
        mScale = 1.0f;
        mPanX = mPanY = 0;
        if (v != null) {
            applyZoom(v);
            if (wasZoomed) {
                onUnsettle(v);
            }
        }
    }

    /**
     * Keeps the zoomed view covering the screen. Returns the horizontal move that went past the
     * edge of the page: negative past the right edge, positive past the left one.
     */
    private float panBy(float dx, float dy) {
        // Example: width 1000 at scale 2 gives minX -1000; with mPanX -900 and dx 300, x is -1200,
        // the pan stops at -1000 and -200 is returned.
        float minX = getWidth() - getWidth() * mScale;
        float minY = getHeight() - getHeight() * mScale;
        float x = mPanX - dx;
        float clampedX = Math.max(minX, Math.min(0, x));
        mPanX = clampedX;
        mPanY = Math.max(minY, Math.min(0, mPanY - dy));
        return x - clampedX;
    }

    /*
     * MOVES
     */
    private boolean startMove(int direction) {
        // Without an adapter nothing moves and false is returned.
        if (mAdapter == null) {
            return false;
        }
        int target = mCurrent + direction;
        // At either end the strip only springs back to 0, and false is returned.
        if (target < 0 || target >= mAdapter.getCount()) {
            animateOffsetTo(0);
            return false;
        }
        // Forward (direction 1) animates the offset to -(width + GAP), which brings the next view
        // to 0.
        animateOffsetTo(-direction * (getWidth() + GAP));
        return true;
    }

    private void animateOffsetTo(int target) {
        // Cancels any running animation but keeps mXOffset, so the new one starts from where the
        // strip is now.
        mScroller.forceFinished(true);
        removeCallbacks(mStepper);
        mMoveTarget = target;
        // Already at the target, the move completes at once with no animation.
        if (mXOffset == target) {
            finishMove();
            return;
        }
        mAnimating = true;
        mScroller.startScroll(mXOffset, 0, target - mXOffset, 0, MOVE_DURATION);
        post(mStepper);
    }

    private void finishMove() {
        int width = getWidth() + GAP;
        // A target of 0 or a zero width keeps the index, and a negative target means forward.
        if (mMoveTarget != 0 && width > GAP) {
            int direction = mMoveTarget < 0 ? 1 : -1;
            int target = mCurrent + direction;
            if (mMovedTo == mCurrent) {
                onLeaveChild(mCurrent);
            }
            resetZoom();
            mCurrent = target;
        }
        // The new current view sits at offset 0, the same screen position it had at the target
        // offset, so the switch makes no visible jump.
        mMoveTarget = 0;
        mXOffset = 0;
        requestLayout();
    }

    private void stopAnimation() {
        // Dropping an unfinished animation resets the offset without changing the page.
        if (mAnimating) {
            mScroller.forceFinished(true);
            removeCallbacks(mStepper);
            mAnimating = false;
            mXOffset = 0;
            mMoveTarget = 0;
        }
    }

    /*
     * TOUCH
     */
    private void feedDetectors(MotionEvent event) {
        // An event reaches both onInterceptTouchEvent and onTouchEvent when no child takes it.
        if (event.getEventTime() == mLastFedTime && event.getActionMasked() == mLastFedAction) {
            return;
        }
        mLastFedTime = event.getEventTime();
        mLastFedAction = event.getActionMasked();
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In DRAWING mode touches are never taken from the page views.
        if (mMode == Mode.DRAWING) {
            return false;
        }
        feedDetectors(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // A touch during an animation is kept from the children.
                mIntercepting = mAnimating;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch, which the pager takes.
                mIntercepting = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag beyond the touch slop on either axis takes the gesture from the children.
                if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mIntercepting = true;
                }
                break;
            default:
                break;
        }
        return mIntercepting;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In DRAWING mode touches are consumed and ignored.
        if (mMode == Mode.DRAWING) {
            return true;
        }
        feedDetectors(event);
        int action = event.getActionMasked();
        // On release a half-swiped strip is settled: with width 1000 the threshold is 300, so
        // offset -350 turns forward and 200 springs back.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIntercepting = false;
            // Skipped when a fling has already started an animation.
            if (!mAnimating && mXOffset != 0) {
                if (mXOffset < -getWidth() * MOVE_THRESHOLD) {
                    moveToNext();
                } else if (mXOffset > getWidth() * MOVE_THRESHOLD) {
                    moveToPrevious();
                } else {
                    animateOffsetTo(0);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down lets the GestureDetector go on to report scrolls and flings.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Drags are ignored during a pinch, an animation or drawing.
        if (mScaling || mAnimating || mMode == Mode.DRAWING) {
            return true;
        }
        int offset = mXOffset;
        // A zoomed page with the strip at rest is panned instead of swiped.
        if (mScale > 1.0f && mXOffset == 0) {
            float overflow = panBy(distanceX, distanceY);
            // In continuous mode a drag past the edge of a zoomed page carries on to the next one
            if (mContinuousMode) {
                // Example: an overflow of -200 sets the offset to -200, so the next view starts to
                // come in.
                offset += (int) overflow;
            }
        } else {
            // distanceX is the old x minus the new x, so it is subtracted.
            offset = mXOffset - (int) distanceX;
            // A zoomed page being dragged back stops where it fills the screen again
            if (mScale > 1.0f && (offset > 0) != (mXOffset > 0)) {
                offset = 0;
            }
        }
        // No swiping past the first and the last view
        if ((offset > 0 && mCurrent <= 0) || (offset < 0 && mCurrent >= mAdapter.getCount() - 1)) {
            // At the first or last view the strip stays at 0 in that direction.
            offset = 0;
        }
        mXOffset = offset;
        requestLayout();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mScaling || mAnimating || mMode == Mode.DRAWING) {
            return true;
        }
        // A fling on a zoomed page at rest does not turn it.
        if (mScale > 1.0f && mXOffset == 0) {
            return true;
        }
        // The fling must beat the raised threshold and be more horizontal than vertical, and a
        // leftward (negative) one turns forward.
        if (Math.abs(velocityX) > mMinFlingVelocity && Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX < 0) {
                moveToNext();
            } else {
                moveToPrevious();
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // mScaling blocks onScroll and onFling until onScaleEnd.
        mScaling = true;
        // A half-swiped strip springs back so the pinch acts on a view at rest.
        if (mXOffset != 0) {
            animateOffsetTo(0);
        }
        View v = mChildViews.get(mCurrent);
        if (v != null) {
            onUnsettle(v);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        View v = mChildViews.get(mCurrent);
        if (v == null) {
            return true;
        }
        // Example: scale 3.5 with factor 1.5 would be 5.25, which is clamped to 4, so the factor
        // used is 4 / 3.5.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
        float factor = newScale / mScale;
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        // Keep the point under the fingers where it is
        mPanX = focusX - (focusX - mPanX) * factor;
        mPanY = focusY - (focusY - mPanY) * factor;
        mScale = newScale;
        // Clamps the pan into the range for the new scale; the overflow is not needed here.
        panBy(0, 0);
        applyZoom(v);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Re-enables scrolling, and onSettle pairs with the onUnsettle from onScaleBegin.
        mScaling = false;
        View v = mChildViews.get(mCurrent);
        if (v != null) {
            onSettle(v);
        }
    }
}
