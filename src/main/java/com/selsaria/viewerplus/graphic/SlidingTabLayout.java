/*
 * Builds one TextView tab per pager page inside a TabStrip row and wires the page-change events
 * back to it. Tab clicks set the pager's current item; a PageListener moves the underline and
 * scrolls the strip as pages move. During a drag, onPageScrolled passes the left page and the
 * fraction moved toward the next page, which TabStrip uses to slide its underline between two tabs
 * and scrollToTab uses to slide the scroll. setViewPager must be called once the pager has its
 * adapter, since the tabs are built then and not afterwards.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip of tabs bound to a ViewPager: one tab per page, titled by the adapter's
 * getPageTitle. Tapping a tab shows its page; swiping the pager moves the underline under the
 * tabs and keeps the selected tab in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_HEIGHT_DP = 3;
    /**
     * Opaque ARGB color of the underline.
     */
    private static final int INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as this view, so a few tabs can share the full width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Binds the strip to the pager, building one tab per page of its current adapter. Call it after
     * the adapter is set.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are dropped first, so calling this again, or with null, does not stack tabs.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // Replaces any page change listener already set on the pager.
            viewPager.setOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        int padding = dpToPx(TAB_PADDING_DP);
        // The adapter's count is read only here, so later changes to the adapter are not reflected
        // until setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // A final copy of the index, so that each tab's click listener keeps its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // A width of zero with weight 1 gives every tab an equal share of the strip's width.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        mTabStrip.setSelection(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= mTabStrip.getChildCount()) {
            return;
        }
        View selectedTab = mTabStrip.getChildAt(tabIndex);
        // keep the selected tab one tab width from the left edge, when there is room
        int targetScrollX = selectedTab.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= selectedTab.getWidth();
        }
        scrollTo(targetScrollX, 0);
    }

    private int dpToPx(int dp) {
        // For example, 16dp at density 1.5 is 24px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        /**
         * Last state reported by the pager; onPageSelected uses it to tell a tap from a drag.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= mTabStrip.getChildCount()) {
                return;
            }
            mTabStrip.setSelection(position, positionOffset);
            View selectedTab = mTabStrip.getChildAt(position);
            // The fraction of the page move is turned into pixels of the current tab; for example,
            // 0.5 of a 200px tab is 100px.
            int offset = selectedTab != null ? (int) (positionOffset * selectedTab.getWidth()) : 0;
            scrollToTab(position, offset);
        }

        @Override
        public void onPageSelected(int position) {
            // a tap moves the pager without scrolling callbacks, so follow it here
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // During a drag onPageScrolled already moves the underline, so this only runs
                // while the pager is idle.
                mTabStrip.setSelection(position, 0f);
                scrollToTab(position, 0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    }

    /**
     * The row of tabs; draws the underline of the selected tab, sliding between tabs while the pager
     * is dragged.
     */
    private class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this lets the underline be drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mIndicatorPaint.setColor(INDICATOR_COLOR);
        }

        void setSelection(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn before the tabs exist or when the stored position is past the last
            // tab.
            if (getChildCount() == 0 || mSelectedPosition >= getChildCount()) {
                return;
            }
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // The underline's edges are interpolated toward the next tab; for example, a tab from
            // 0 to 200 with the next from 200 to 350 at offset 0.25 gives an underline from 50 to
            // 237.5.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = left + mSelectionOffset * (next.getLeft() - left);
                right = right + mSelectionOffset * (next.getRight() - right);
            }
            int height = getHeight();
            // The underline is a band INDICATOR_HEIGHT_DP tall, converted to pixels, along the
            // strip's bottom edge.
            canvas.drawRect(left, height - dpToPx(INDICATOR_HEIGHT_DP), right, height, mIndicatorPaint);
        }
    }
}
