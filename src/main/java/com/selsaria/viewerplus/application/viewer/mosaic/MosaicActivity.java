/*
 * Shows every page of the issue held by the issue manager as a thumbnail grid and returns the page
 * the user picks. onCreate reads the pages and the position sent by the reader, builds the grid
 * and wires a click listener that ends the activity with a result. The inner adapter draws each
 * cell from the shared page list. It also reads the shared current position to mark the page the
 * reader has on screen. The grid is scrolled to that page only when the position falls inside the
 * list.
 */
package com.selsaria.viewerplus.application.viewer.mosaic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * All the pages of the open issue as a grid of thumbnails, scrolled to the page of the 1-based
 * "pagePosition" extra. A tap returns RESULT_OK with the 0-based "pagePosition" of the page.
 */
public class MosaicActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(MosaicActivity.class);

    /**
     * Minimum column width; with AUTO_FIT the grid fits as many columns of this width as the
     * screen allows.
     */
    private static final int COLUMN_WIDTH_DP = 120;
    /**
     * Fixed thumbnail height, so every cell keeps the same image height whatever the page
     * proportions.
     */
    private static final int THUMB_HEIGHT_DP = 160;

    /**
     * Starts empty so the adapter works and the grid shows nothing when the issue returns no
     * pages.
     */
    private List<IPage> mPages = new ArrayList<IPage>();
    /**
     * 0-based index of the page on screen in the reader; negative when the reader sent none.
     */
    private int mCurrentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        // Pages are looked up with the id of the issue's own catalog item.
        List<IPage> pages = issue.getPages(issue.getCatalogItem().getId());
        if (pages != null) {
            mPages = pages;
        }
        setTitle(issue.getCatalogItem().getLabel());

        // The reader sends the 1-based page on screen, or -1
        mCurrentPosition = getIntent().getIntExtra(ReaderActivity.EXTRA_INTENT_PAGE_POSITION, -1) - 1;
        // At this point mCurrentPosition is already 0-based, so a received 5 is logged as 4 and a
        // missing extra as -2.
        log.debug("mosaic of " + mPages.size() + " pages, current " + mCurrentPosition);

        GridView grid = new GridView(this);
        grid.setBackgroundColor(Color.DKGRAY);
        // Example: 400 dp inside the padding fits three 120 dp columns with two 8 dp gaps (376
        // dp); STRETCH_COLUMN_WIDTH shares the remaining 24 dp among the columns.
        grid.setColumnWidth(VPUtilities.dpToPx(this, COLUMN_WIDTH_DP));
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        int spacing = VPUtilities.dpToPx(this, 8);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        grid.setPadding(spacing, spacing, spacing, spacing);
        grid.setAdapter(new PagesAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The grid position is returned as it is, 0-based, unlike the 1-based value
                // received; a tap on the third thumbnail sends 2.
                result.putExtra(ReaderActivity.EXTRA_INTENT_PAGE_POSITION, position);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(grid);

        // A missing extra (-2 after the shift) or a position past the last page leaves the grid at
        // the top.
        if (mCurrentPosition >= 0 && mCurrentPosition < mPages.size()) {
            grid.setSelection(mCurrentPosition);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes the mosaic with no result set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object getItem(int position) {
            return mPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because pages have no other stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout cell;
            ImageView image;
            TextView label;
            // A new cell is built only when there is nothing to recycle. A reused cell is taken
            // apart by child index, so the image must stay the first child and the label the
            // second.
            if (convertView == null) {
                cell = new LinearLayout(MosaicActivity.this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                int padding = VPUtilities.dpToPx(MosaicActivity.this, 3);
                cell.setPadding(padding, padding, padding, padding);
                image = new ImageView(MosaicActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        VPUtilities.dpToPx(MosaicActivity.this, THUMB_HEIGHT_DP)));
                label = new TextView(MosaicActivity.this);
                label.setGravity(Gravity.CENTER);
                label.setTextColor(Color.WHITE);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                cell = (LinearLayout) convertView;
                image = (ImageView) cell.getChildAt(0);
                label = (TextView) cell.getChildAt(1);
            }

            // Image, label and background are set on every call, because a recycled cell still
            // shows the page it held before.
            IPage page = mPages.get(position);
            File raster = VPApplication.getInstance().getFileManager()
                    .getIssuePageRaster(page.getIssueId(), "30", page.getPosition());
            // The raster file is passed to Universal Image Loader as a file URI; the loader fills
            // the view asynchronously.
            ImageLoader.getInstance().displayImage("file://" + raster.getAbsolutePath(), image);
            label.setText(String.valueOf(page.getLabel()));
            // The page on screen in the reader is marked
            cell.setBackgroundColor(position == mCurrentPosition ? Color.argb(90, 255, 255, 255) : Color.TRANSPARENT);
            return cell;
        }
    }
}
