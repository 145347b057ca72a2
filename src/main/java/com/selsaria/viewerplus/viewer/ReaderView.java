/*
 * Sizes and positions one page, or two pages side by side, inside the screen area this view is
 * given. In a spread both pages share one scale factor. The constructor fixes whether the view is
 * a spread and creates the PageViews. onMeasure picks a scale from the page sizes and stores each
 * child's pixel size in mLeftW, mLeftH, mRightW and mRightH. onLayout reads those fields to centre
 * the children, so it depends on onMeasure having run first. The high-quality render and release
 * calls are passed on to whichever PageViews exist.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.view.ViewGroup;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

/**
 * One screen of the reader: a single page, or a spread of a left and a right page, fitted into
 * the screen and centred. In a spread a missing left page (the cover shown alone) gets a blank
 * placeholder PageView of the same size as the right page, so views can still be put there.
 */
public class ReaderView extends ViewGroup {

    private static final Logger log = LoggerFactory.getLogger(ReaderView.class);

    /**
     * Both constructors assign pageViewLeft. pageViewRight stays null in single-page mode and in a
     * spread with no right page, so callers of getPageViewRight() must handle null.
     */
    public PageView pageViewLeft;
    public PageView pageViewRight;

    /**
     * Set by the constructor that was used. It selects the single-page branch or the spread branch
     * in both onMeasure and onLayout.
     */
    private final boolean mSpread;
    /**
     * Read only in onMeasure, and only for a dimension whose measure spec is UNSPECIFIED.
     */
    private final Size mParentSize;
    private final Reader mReader;

    /**
     * A single page.
     */
    public ReaderView(Context context, PDFPage page, Size parentSize, Reader reader) {
        super(context);
        mSpread = false;
        mParentSize = parentSize;
        mReader = reader;
        pageViewLeft = new PageView(context, page, reader);
        addView(pageViewLeft);
    }

    /**
     * A spread. Either page may be null; a null left page gets a blank placeholder.
     */
    public ReaderView(Context context, PDFPage left, PDFPage right, Size parentSize, Reader reader) {
        super(context);
        mSpread = true;
        mParentSize = parentSize;
        mReader = reader;
        // A PageView is created even when left is null. It is still measured and laid out, taking
        // its size from the right page through pageWidth() and pageHeight().
        pageViewLeft = new PageView(context, left, reader);
        addView(pageViewLeft);
        // Without a right page no child is added, so onLayout places only the left page, ending at
        // the horizontal centre.
        if (right != null) {
            pageViewRight = new PageView(context, right, reader);
            addView(pageViewRight);
        }
    }

    public PageView getPageViewLeft() {
        return pageViewLeft;
    }

    public PageView getPageViewRight() {
        return pageViewRight;
    }

    IPage getLeftPage() {
        // Returns the page data behind the left view, or null when the view or its PDF page is
        // missing.
        return pageViewLeft != null && pageViewLeft.mPdfPage != null ? pageViewLeft.mPdfPage.pageData : null;
    }

    IPage getRightPage() {
        return pageViewRight != null && pageViewRight.mPdfPage != null ? pageViewRight.mPdfPage.pageData : null;
    }

    /**
     * Renders the pages again at the zoom of the reader, once the zoom has settled.
     */
    public void addHq() {
        // Without a reader the pages are rendered again at scale 1.
        float scale = mReader != null ? mReader.getScale() : 1.0f;
        if (pageViewLeft != null) {
            pageViewLeft.addHq(scale);
        }
        if (pageViewRight != null) {
            pageViewRight.addHq(scale);
        }
    }

    public void removeHq() {
        if (pageViewLeft != null) {
            pageViewLeft.removeHq();
        }
        if (pageViewRight != null) {
            pageViewRight.removeHq();
        }
    }

    public void releaseResources() {
        if (pageViewLeft != null) {
            pageViewLeft.releaseResources();
        }
        if (pageViewRight != null) {
            pageViewRight.releaseResources();
        }
    }

    /*
     * LAYOUT
     */
    private static float pageWidth(PageView v, PageView other) {
        // Uses this page's own width if it is positive, then the partner page's width, then 1. A
        // sizeless page in a spread therefore matches its partner.
        if (v != null && v.mPdfPage != null && v.mPdfPage.size != null && v.mPdfPage.size.width > 0) {
            return v.mPdfPage.size.width;
        }
        if (other != null && other.mPdfPage != null && other.mPdfPage.size != null && other.mPdfPage.size.width > 0) {
            return other.mPdfPage.size.width;
        }
        return 1f;
    }

    private static float pageHeight(PageView v, PageView other) {
        if (v != null && v.mPdfPage != null && v.mPdfPage.size != null && v.mPdfPage.size.height > 0) {
            return v.mPdfPage.size.height;
        }
        if (other != null && other.mPdfPage != null && other.mPdfPage.size != null && other.mPdfPage.size.height > 0) {
            return other.mPdfPage.size.height;
        }
        // Together with the width fallback of 1, a page with no known size on either side is
        // measured as 1 wide by 1.4142 tall, a portrait shape.
        return 1.4142f;
    }

    private int mLeftW, mLeftH, mRightW, mRightH;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Under UNSPECIFIED the spec's size sets no limit, so the parent size passed at
        // construction is used instead.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && mParentSize != null) {
            width = (int) mParentSize.width;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && mParentSize != null) {
            height = (int) mParentSize.height;
        }
        setMeasuredDimension(width, height);

        float lw = pageWidth(pageViewLeft, pageViewRight);
        float lh = pageHeight(pageViewLeft, pageViewRight);
        if (!mSpread) {
            // Fits the page inside the view. For a 600x800 page in a 1080x1920 view: min(1.8, 2.4)
            // = 1.8, which gives 1080x1440.
            float scale = Math.min(width / lw, height / lh);
            mLeftW = (int) (lw * scale);
            mLeftH = (int) (lh * scale);
            mRightW = mRightH = 0;
        } else {
            // Both halves use the same scale, so pages of one spread keep their relative size
            float rw = pageWidth(pageViewRight, pageViewLeft);
            float rh = pageHeight(pageViewRight, pageViewLeft);
            // Each half gets half the width, and the larger of the two pages sets the scale. For
            // two 600x800 pages in a 1920x1080 view: min(960/600 = 1.6, 1080/800 = 1.35) = 1.35,
            // so each page is 810x1080.
            float scale = Math.min((width / 2f) / Math.max(lw, rw), height / Math.max(lh, rh));
            mLeftW = (int) (lw * scale);
            mLeftH = (int) (lh * scale);
            mRightW = (int) (rw * scale);
            mRightH = (int) (rh * scale);
        }

        if (pageViewLeft != null) {
            // Children are measured EXACTLY at the computed sizes, so a PageView cannot choose its
            // own size.
            pageViewLeft.measure(MeasureSpec.makeMeasureSpec(mLeftW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mLeftH, MeasureSpec.EXACTLY));
        }
        if (pageViewRight != null) {
            pageViewRight.measure(MeasureSpec.makeMeasureSpec(mRightW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mRightH, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (!mSpread) {
            // Centres the page. Integer division can leave the extra pixel on the right or bottom.
            int left = (width - mLeftW) / 2;
            int top = (height - mLeftH) / 2;
            pageViewLeft.layout(left, top, left + mLeftW, top + mLeftH);
        } else {
            // The two pages meet at the centre line, each centred vertically on its own height. In
            // the 1920x1080 example the left page spans 150..960 and the right page spans
            // 960..1770.
            int center = width / 2;
            if (pageViewLeft != null) {
                int top = (height - mLeftH) / 2;
                pageViewLeft.layout(center - mLeftW, top, center, top + mLeftH);
            }
            if (pageViewRight != null) {
                int top = (height - mRightH) / 2;
                pageViewRight.layout(center, top, center + mRightW, top + mRightH);
            }
        }
    }
}
