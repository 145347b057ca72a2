package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list or grid (any AbsListView) with header views above its first row. Headers added with
 * addHeaderView scroll away with the content; those added with addSecondaryHeaderView (e.g. a
 * category bar) follow them up and then stay pinned at the top.
 */
public class VPHeaderAbsView extends FrameLayout {

    private final LinearLayout mHeaderContainer;
    private final LinearLayout mPrimaryHeaders;
    private final LinearLayout mSecondaryHeaders;
    private AbsListView mAdapterView;
    private int mAdapterViewPaddingTop;

    public VPHeaderAbsView(Context context) {
        this(context, null);
    }

    public VPHeaderAbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderContainer = new LinearLayout(context);
        mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
        mPrimaryHeaders = new LinearLayout(context);
        mPrimaryHeaders.setOrientation(LinearLayout.VERTICAL);
        mSecondaryHeaders = new LinearLayout(context);
        mSecondaryHeaders.setOrientation(LinearLayout.VERTICAL);
        mHeaderContainer.addView(mPrimaryHeaders, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeaderContainer.addView(mSecondaryHeaders, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mHeaderContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // whenever the headers change size, make room for them again above the content
        mHeaderContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    updateAdapterViewPadding();
                }
            }
        });
    }

    /**
     * Sets the list or grid that shows the content, replacing any previous one. Its own top padding
     * is kept below the headers.
     */
    public void setAdapterView(AbsListView adapterView) {
        if (mAdapterView != null) {
            removeView(mAdapterView);
        }
        mAdapterView = adapterView;
        mAdapterViewPaddingTop = adapterView.getPaddingTop();
        adapterView.setClipToPadding(false);
        adapterView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeaderPosition();
            }
        });
        // below the headers in drawing order
        addView(adapterView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateAdapterViewPadding();
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapterView.setAdapter(adapter);
        updateHeaderPosition();
    }

    /**
     * Adds a header that scrolls away with the content.
     */
    public void addHeaderView(View header) {
        mPrimaryHeaders.addView(header);
    }

    /**
     * Adds a header that stays pinned at the top once the other headers have scrolled away.
     */
    public void addSecondaryHeaderView(View header) {
        mSecondaryHeaders.addView(header);
    }

    private void updateAdapterViewPadding() {
        if (mAdapterView == null) {
            return;
        }
        mAdapterView.setPadding(mAdapterView.getPaddingLeft(), mAdapterViewPaddingTop + mHeaderContainer.getHeight(),
                mAdapterView.getPaddingRight(), mAdapterView.getPaddingBottom());
        updateHeaderPosition();
    }

    /**
     * Moves the headers up by how far the content has scrolled, at most the height of the primary
     * headers.
     */
    private void updateHeaderPosition() {
        if (mAdapterView == null) {
            return;
        }
        int scrolled;
        if (mAdapterView.getChildCount() == 0) {
            scrolled = 0;
        } else if (mAdapterView.getFirstVisiblePosition() > 0) {
            scrolled = Integer.MAX_VALUE;
        } else {
            scrolled = mAdapterView.getPaddingTop() - mAdapterView.getChildAt(0).getTop();
        }
        int maxShift = mPrimaryHeaders.getHeight();
        mHeaderContainer.setTranslationY(-Math.max(0, Math.min(scrolled, maxShift)));
    }
}
