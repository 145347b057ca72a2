/*
 * Shows the current issue's pages as a sideways-paging strip of thumbnails inside a popup. The
 * constructor reads the page list once from the issue manager and gives it to an inner ViewPager
 * adapter. That adapter groups the pages into spreads and builds a labelled thumbnail column for
 * each page. Tapping a column sends a broadcast that moves the reader to that page. The toolbar
 * button passed in is turned off when the popup leaves the window.
 */
package com.selsaria.viewerplus.ui.popup.slider;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.popup.Popup;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail strip of the open issue. Each item is a spread as in landscape: item 0 is the cover
 * alone, item i holds pages 2i and 2i+1 (1-based). A tap on a thumbnail turns the reader to that
 * page through GotoPageReceiver.
 */
public class SliderPopup extends Popup {

    private static final Logger log = LoggerFactory.getLogger(SliderPopup.class);

    /**
     * Height of each thumbnail image. The strip's height in the constructor adds 30 dp to it for
     * the page label, plus padding above and below.
     */
    private static final int THUMB_HEIGHT_DP = 110;
    /** Part of the strip one spread takes. */
    private static final float ITEM_WIDTH = 0.25f;

    /**
     * May be null; onDetachedFromWindow checks for that before unselecting it.
     */
    private final ToolbarImageButtonSelectable mButton;
    private final ViewPager mViewPager;
    /**
     * Read once in the constructor and never refreshed, so the strip shows the pages the issue had
     * when the popup was built.
     */
    private final List<IPage> mPages;

    public SliderPopup(Context context, ToolbarImageButtonSelectable button) {
        super(context);
        mButton = button;

        // Uses the catalog id of the issue that is open now, so the popup needs an issue to be
        // loaded before it is created.
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        List<IPage> pages = issue.getPages(issue.getCatalogItem().getId());
        // A null page list becomes an empty one, so the adapter's getCount returns 0 and the strip
        // is simply empty.
        mPages = pages != null ? pages : new ArrayList<IPage>();

        int padding = VPUtilities.dpToPx(context, 6);
        mViewPager = new ViewPager(context);
        mViewPager.setPageMargin(padding);
        mViewPager.setPadding(padding, padding, padding, padding);
        mViewPager.setAdapter(new SpreadAdapter());
        // Example: if dpToPx maps 1 dp to 2 px, the padding is 12 px and the height is 280 + 24 =
        // 304 px.
        int height = VPUtilities.dpToPx(context, THUMB_HEIGHT_DP + 30) + 2 * padding;
        addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * However the popup goes away, the button that opened it is no longer on.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mButton != null) {
            mButton.setSelected(false);
        }
    }

    /**
     * Hands the page's issue id, page id and position to GotoPageReceiver together with the app id
     * from the configuration. This file does not show how the reader reacts to the broadcast.
     */
    private void gotoPage(IPage page) {
        log.debug("slider gotoPage " + page.getPosition());
        GotoPageReceiver.sendBroadcast(getContext(), VPApplication.getInstance().getVPConfiguration().getAppId(),
                page.getIssueId(), page.getId(), page.getPosition());
    }

    /**
     * Builds one page as a vertical column: the image on top, then the label. The click listener
     * is set on the whole column, so a tap on the label also turns the page.
     */
    private View createThumb(Context context, final IPage page) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.WHITE);
        column.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                VPUtilities.dpToPx(context, THUMB_HEIGHT_DP)));
        File raster = VPApplication.getInstance().getFileManager().getIssuePageRaster(page.getIssueId(), "30", page.getPosition());
        ImageLoader.getInstance().displayImage("file://" + raster.getAbsolutePath(), image);

        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setGravity(Gravity.CENTER);
        label.setText(String.valueOf(page.getLabel()));
        column.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The listener captures this page, so each thumbnail keeps its own target even when
        // several columns share a spread.
        column.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPage(page);
            }
        });
        return column;
    }

    /**
     * Each ViewPager item is a horizontal row of one or two thumbnails. The row view itself is the
     * key returned to ViewPager.
     */
    private class SpreadAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Example: 5 pages give 5/2+1 = 3 items (cover, indices 1–2, indices 3–4). 4 pages
            // also give 3 items, and the last one holds only index 3.
            return mPages.isEmpty() ? 0 : mPages.size() / 2 + 1;
        }

        @Override
        public float getPageWidth(int position) {
            return ITEM_WIDTH;
        }

        /**
         * Builds the spread's row, adds it to the container and returns it as the item key.
         * ViewPager calls destroyItem with the same object when the item scrolls out of range.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            LinearLayout spread = new LinearLayout(context);
            spread.setOrientation(LinearLayout.HORIZONTAL);
            spread.setGravity(Gravity.CENTER);
            // These are 0-based list indices. Item 0 gives left −1, so it shows index 0 alone.
            // Item 2 gives indices 3 and 4.
            int left = position * 2 - 1;
            int right = position * 2;
            // Both bounds are needed: left is −1 for the cover item, and the size check covers
            // short lists.
            if (left >= 0 && left < mPages.size()) {
                spread.addView(createThumb(context, mPages.get(left)));
            }
            // Skips a missing right-hand page. With an even page count, this leaves the last
            // spread with one thumbnail.
            if (right < mPages.size()) {
                spread.addView(createThumb(context, mPages.get(right)));
            }
            container.addView(spread);
            return spread;
        }

        /**
         * Removes the row built in instantiateItem. Items are rebuilt, images included, when they
         * scroll back into range.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Identity comparison works because instantiateItem returns the very view it added.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
