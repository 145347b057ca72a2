/*
 * Builds one child view for each adapter item and lays the children out side by side, scrolling
 * the row by drags and flings. Adapter changes, through the data observer, rebuild every child and
 * request a new measure and layout. Every touch event goes first to a GestureDetector whose
 * listener scrolls the row, runs the OverScroller that computeScroll advances, or turns a tap into
 * an item click and selection. The selected index is shared by the selection and layout code, and
 * setSelection leaves a flag that the next onLayout uses to scroll the selected item into view. A
 * drag flag set by the gesture listener makes the row take the touch from its children.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Horizontally scrolling row of adapter views (used as a category bar). All items are built at
 * once, so it suits short lists. With item selection allowed, tapping an item selects it: the
 * view is marked selected and the OnItemSelectedListener is called when the selection changes;
 * setSelection does the same from code. Every tap is also reported to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Doubles as the index of the selected child, because rebuildChildren adds exactly one child
     * per adapter item, in adapter order.
     */
    private int mSelectedIndex = INVALID_POSITION;
    private boolean mAllowItemSelection;
    private boolean mForceChildrenHeightToFillParent;
    private boolean mScrollSelectionIntoView;
    /**
     * Set by onScroll once a mostly horizontal drag starts, cleared on each ACTION_DOWN, and read
     * by onInterceptTouchEvent.
     */
    private boolean mIsDragging;

    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;

    /**
     * Both callbacks rebuild every child, because items are never updated one by one.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setHorizontalScrollBarEnabled(false);
    }

    // region Configuration

    public void setAllowItemSelection(boolean allowItemSelection) {
        mAllowItemSelection = allowItemSelection;
    }

    /**
     * When true every item is as tall as this view; otherwise items keep their own height.
     */
    public void setForceChildreHeightToFillParent(boolean forceChildrenHeightToFillParent) {
        mForceChildrenHeightToFillParent = forceChildrenHeightToFillParent;
        requestLayout();
    }

    // endregion

    // region Adapter and selection

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter's observer is removed so that its changes no longer rebuild this row.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter starts with no selection and scrolled back to its start.
        mSelectedIndex = INVALID_POSITION;
        scrollTo(0, 0);
        rebuildChildren();
    }

    @Override
    public View getSelectedView() {
        // Child i stands for adapter item i, so the index picks the child directly.
        return mSelectedIndex != INVALID_POSITION ? getChildAt(mSelectedIndex) : null;
    }

    /**
     * Index of the selected item, or INVALID_POSITION when none is.
     */
    public int getSelectedItemIndex() {
        return mSelectedIndex;
    }

    /**
     * Selects the item, scrolls it into view and, as AdapterView does, reports it to the
     * OnItemSelectedListener only when the selection changes. A position outside the adapter is
     * ignored.
     */
    @Override
    public void setSelection(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        // Worked out before the index is overwritten; selecting the already selected item returns
        // no callback but still scrolls it into view.
        boolean changed = position != mSelectedIndex;
        mSelectedIndex = position;
        updateSelectedState();
        // Child positions are only final after layout, so the scroll is left to onLayout, which
        // clears this flag.
        mScrollSelectionIntoView = true;
        requestLayout();

        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null && changed) {
            listener.onItemSelected(this, getChildAt(position), position, mAdapter.getItemId(position));
        }
    }

    private void updateSelectedState() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == mSelectedIndex);
        }
    }

    private void rebuildChildren() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            // Drops a selection that the new, shorter data no longer has; for example, index 5
            // with 3 items becomes INVALID_POSITION.
            if (mSelectedIndex >= mAdapter.getCount()) {
                mSelectedIndex = INVALID_POSITION;
            }
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // No convert view is passed, so each rebuild builds fresh views.
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Items without their own params are as wide as their content and as tall as
                    // this view.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout does not request a layout for each child; the single
                // requestLayout below covers the whole rebuild.
                addViewInLayout(child, -1, params, true);
            }
            updateSelectedState();
        }
        requestLayout();
        invalidate();
    }

    // endregion

    // region Measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int availableHeight = Math.max(0, heightSize - verticalPadding);

        int childHeightSpec;
        // With no height limit the children are measured freely; a forced fill is then done by the
        // re-measure further down.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (mForceChildrenHeightToFillParent) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        }
        // Items keep their natural width, which is what makes the row wider than the view and
        // scrollable.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int contentWidth = 0;
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        contentWidth += getPaddingLeft() + getPaddingRight();

        // Content width is the sum of child widths plus horizontal padding, clamped by the
        // parent's spec.
        int width = resolveSize(contentWidth, widthMeasureSpec);
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize : resolveSize(maxChildHeight + verticalPadding, heightMeasureSpec);
        // For example, with an UNSPECIFIED height, 10px of padding and a tallest item of 40px, the
        // view is 50px tall and every item is measured again at exactly 40px.
        if (mForceChildrenHeightToFillParent && heightMode != MeasureSpec.EXACTLY) {
            // re-measure so every item gets the final height
            int exact = MeasureSpec.makeMeasureSpec(Math.max(0, height - verticalPadding), MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(childWidthSpec, exact);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int childTop = getPaddingTop();
        // Children are placed one after another from the left padding, all with their tops on the
        // top padding.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // The flag is only cleared when there is a selected child to scroll to.
        if (mScrollSelectionIntoView && mSelectedIndex != INVALID_POSITION && mSelectedIndex < getChildCount()) {
            mScrollSelectionIntoView = false;
            View selected = getChildAt(mSelectedIndex);
            int viewWidth = getWidth();
            // The item is aligned with whichever edge it overflows; for example, in a 300px wide
            // view at scroll 0, an item spanning 350 to 420 scrolls the row to 120.
            if (selected.getLeft() < getScrollX()) {
                scrollTo(selected.getLeft(), 0);
            } else if (selected.getRight() > getScrollX() + viewWidth) {
                scrollTo(selected.getRight() - viewWidth, 0);
            }
        }
        // Keeps the scroll inside the content after every layout, for instance when items were
        // removed or the view grew wider.
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int getMaxScroll() {
        // For example, if the last item ends at 480 with 20px right padding and the view is 300px
        // wide, the maximum scroll is 200; content narrower than the view gives 0.
        int contentRight = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() + getPaddingRight() : 0;
        return Math.max(0, contentRight - getWidth());
    }

    private int clampScroll(int scrollX) {
        return Math.max(0, Math.min(scrollX, getMaxScroll()));
    }

    // endregion

    // region Touch

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mIsDragging = false;
        }
        // the detector sees every event, also those that end in a clickable child
        mGestureDetector.onTouchEvent(ev);
        // Returning true whatever the children do keeps the rest of the gesture coming to this
        // view.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // once a drag has started, children get a cancel and the row scrolls
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes whatever reaches this view; taps are handled by the gesture detector, not here.
        return true;
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame moves to the scroller's clamped position and asks for
        // another frame until the scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(clampScroll(mScroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    private int getChildIndexAt(float x, float y) {
        // Touch x is in view coordinates, so the scroll offset is added to compare it with the
        // children's content positions; y needs no offset because the row never scrolls
        // vertically.
        float contentX = x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (contentX >= child.getLeft() && contentX < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the row stops any running fling where it is.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag starts only when horizontal movement is at least the vertical one, and once
            // started it follows the finger in any direction until the next ACTION_DOWN.
            if (Math.abs(distanceX) >= Math.abs(distanceY) || mIsDragging) {
                mIsDragging = true;
                // Keeps the parent from taking the gesture for its own scrolling while the row is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, which increases the scroll.
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a finger moving right must decrease the scroll; the
            // fling is held between 0 and the maximum scroll.
            mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScroll(), 0, 0);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int index = getChildIndexAt(e.getX(), e.getY());
            if (index != INVALID_POSITION && mAdapter != null) {
                View child = getChildAt(index);
                // The click is reported before the selection, and for every tap, whether or not
                // selection is allowed.
                performItemClick(child, index, mAdapter.getItemId(index));
                if (mAllowItemSelection) {
                    setSelection(index);
                }
            }
            return true;
        }
    }

    // endregion
}
