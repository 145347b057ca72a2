/*
 * Builds the list of pages to read: the picked page ids when the issue id is -1, otherwise the
 * issue's pages, filtered to preview pages in preview mode unless the issue belongs to the
 * configured preview magazine. For each page the constructor resolves a PDF file and a raster
 * thumbnail through the file manager, in lists parallel to the pages. getCount turns the page
 * count into a number of reader views using the pages per view for the current orientation.
 * getView builds a ReaderView holding one page, or a left and right pair, from those lists.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReaderPageAdapter extends BaseAdapter {

    private static final Logger log = LoggerFactory.getLogger(ReaderPageAdapter.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

    /**
     * files and thumbFiles share indexes with pages, one entry per page.
     */
    private ArrayList<File> files = new ArrayList<>();
    private ArrayList<File> thumbFiles = new ArrayList<>();

    private Context mContext;
    /**
     * Fixed at construction; orientation only changes how pages are grouped into views.
     */
    private int numPdfPages;
    protected String mPreviewMagazineId;
    private Reader reader;
    ReaderActivity.ReaderConfiguration configuration;

    /**
     * Recomputed on each getCount call.
     */
    private int numReaderViews;

    private List<IPage> pages;

    public ReaderPageAdapter(Context context, Reader r, ReaderActivity.ReaderConfiguration conf) {
        mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
        mContext = context;
        reader = r;
        this.configuration = conf;

        // If our issue ID is -1, we have to grab the pages from the picked page ids.
        long issueId = configuration.issueId;
        log.info("ISSUE ID: " + Long.valueOf(issueId).toString());
        // -1 marks a picked set of pages that may come from several issues.
        if (issueId == -1) {
            pages = new ArrayList<>();

            // If either id list is null, pages stays empty.
            if (configuration.pageIds != null && configuration.issueIds != null) {
                for (Long pageId : configuration.pageIds) {
                    // Each page's issue id is taken from the same index in issueIds; indexOf gives
                    // the first match, so a repeated page id always uses its first issue id.
                    IPage singlePage = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(configuration.issueIds.get(configuration.pageIds.indexOf(pageId)), pageId);
                    pages.add(singlePage);
                }
            }
        } else {
            List<IPage> issuePages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);

            if (conf.previewModeEnabled) {
                // Pages of the configured preview magazine are shown in full even in preview mode.
                if (!VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getMagazineId().equals(mPreviewMagazineId)) {
                    ArrayList<IPage> previewPages = new ArrayList<>();

                    for (IPage p : issuePages) {
                        if (p.isPreview()) {
                            previewPages.add(p);
                        }
                    }

                    pages = previewPages;
                } else {
                    pages = issuePages;
                }
            } else {
                pages = issuePages;
            }
        }

        log.info("There are " + pages.size() + " pages");

        for (IPage page : pages) {
            File pdf = VPApplication.getInstance().getFileManager().getIssuePdfPage(page.getIssueId(), page.getPosition(), false);
            files.add(pdf);
            thumbFiles.add(VPApplication.getInstance().getFileManager().getIssuePageRaster(page.getIssueId(), "30", page.getPosition()));
        }

        numPdfPages = pages.size();
    }

    @Override
    public int getCount() {
        int numPdfPagesPerView;

        // Portrait uses this configuration's value, and landscape uses the static class-wide
        // value.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
            numPdfPagesPerView = configuration.numPagesInPortrait;
        } else {
            numPdfPagesPerView = ReaderActivity.ReaderConfiguration.numPagesInLandscape;
        }

        // Single-page mode overrides both orientations.
        if (configuration.singlePageEnabled) {
            numPdfPagesPerView = 1;
        }

        // With several pages per view the first view shows the first page alone,
        // so extra views are added to hold the remaining pages.
        numReaderViews = (numPdfPages / numPdfPagesPerView) + (numPdfPagesPerView - 1);
        log.debug("numReaderViews: " + numReaderViews);

        return numReaderViews;
    }

    public int getPDFPagesCount() { return numPdfPages; }

    @Override
    public Object getItem(int i) {
        return pages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        log.debug("getView: " + position);

        ReaderView readerView = null;
        int pdfPagesPerView;

        int orientation = mContext.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)  {
            pdfPagesPerView = configuration.numPagesInPortrait;
        } else {
            pdfPagesPerView = ReaderActivity.ReaderConfiguration.numPagesInLandscape;
        }
        log.info("pdfPagesPerView: " + pdfPagesPerView);
        // TODO: We can definitely optimize this...
        if (pdfPagesPerView == 1 || configuration.singlePageEnabled) {
            File file = files.get(position);
            File thumbFile = thumbFiles.get(position);
            Size sz = new Size(pages.get(position).getWidth(), pages.get(position).getHeight());
            IPage p = pages.get(position);
            PDFPage page = new PDFPage(file, thumbFile, sz, position + 1, p);
            readerView = new ReaderView(mContext, page, new Size(parent.getWidth(), parent.getHeight()), reader);
        }
        else if (pdfPagesPerView == 2) {
            PDFPage left, right;
            // View 0 holds only page 0 on the right, view 1 holds pages 1 and 2, and view 3 holds
            // pages 5 and 6.
            int leftPos = (position * 2) - 1; // the first view has no left page
            int rightPos = position * 2;

            left = right = null;

            // A side whose index falls outside the page list is passed to ReaderView as null.
            if (leftPos >= 0 && leftPos < numPdfPages) {
                left = new PDFPage(files.get(leftPos), thumbFiles.get(leftPos), new Size(pages.get(leftPos).getWidth(), pages.get(leftPos).getHeight()), leftPos + 1, pages.get(leftPos));
            }

            if (rightPos >= 0 && rightPos < numPdfPages) {
                right = new PDFPage(files.get(rightPos), thumbFiles.get(rightPos), new Size(pages.get(rightPos).getWidth(), pages.get(rightPos).getHeight()), rightPos + 1, pages.get(rightPos));
            }

            // Both pages share a ReaderView sized to the parent's current width and height.
            readerView = new ReaderView(mContext, left, right, new Size(parent.getWidth(), parent.getHeight()), reader);
        }

        return readerView;
    }
}
