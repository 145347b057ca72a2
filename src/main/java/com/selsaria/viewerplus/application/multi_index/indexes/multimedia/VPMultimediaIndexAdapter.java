/*
 * Supplies the rows of one level of a multimedia index tree to an expandable list. Positions below
 * the item's extra count become extra rows; later positions become rows for the item's children,
 * in order. A child that has extras or children of its own gets a click handler that inserts a
 * nested list, backed by a new adapter for that child one level deeper, directly below its row,
 * and removes it on the next click. The row's selected state records which of the two applies.
 * Every row is tagged with a zero-based page position, and one pages list is shared by all levels.
 */
package com.selsaria.viewerplus.application.multi_index.indexes.multimedia;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

public class VPMultimediaIndexAdapter extends  AbstractExpandableListViewAdapter {


    private static final Logger log = LoggerFactory.getLogger(VPMultimediaIndexAdapter.class);


    VPMultimediaItem item;	//root item whose extras and children are shown as rows
    /**
     * The issue's pages in order, indexed by a child's start page; handed unchanged to nested
     * adapters.
     */
    List<IPage> pages;

    /**
     * Entry point for the root level: level 0, with the pages loaded for the given issue id.
     */
    public VPMultimediaIndexAdapter(VPMultimediaItem item, long issueId) {
        this(item, VPApplication.getInstance().getIssueManager()
                .getIssue().getPages(Long.valueOf(issueId)), 0);
    }

    /**
     * Used for nested levels, so they reuse the parent's pages list instead of loading it again.
     */
    private VPMultimediaIndexAdapter(VPMultimediaItem item, List<IPage> pages, int level) {
        this.item = item;
        this.pages = pages;
        this.level = level;
    }



    public View getRow(LinearLayout parent, int position) {

        View row = null;
        // With 2 extras and 3 children, positions 0 and 1 are extras and positions 2 to 4 are
        // children; position 3 maps to child index 1.
        if (position<item.getExtra().size()){ //extra

            row = getExtraRow(parent,position);

        } else { //child

            final LayoutInflater li = LayoutInflater.from(parent.getContext());
            row = li.inflate(R.layout.indexes_multimedia_list_item_node, parent, false);

            //indentation
            row.setPadding(getRowIndentForLevel(parent.getContext(), level), 0, 0, 0);
            // The base class darkens the background as the level grows, so nested rows stand out
            // from their parent.
            row.setBackgroundColor(getRowBackgroundColorForLevel(level));



            final ImageButton expandCellButton = (ImageButton)row.findViewById(R.id.expand_button);

            final VPMultimediaItem child = item.getChildren().get(position - item.getExtra().size());

            //if childs, add behavior
            final View view = row;
            final View tagView = row.findViewById(R.id.tag_view);
            // Only children with content of their own can expand; a row with nothing below it just
            // hides its button.
            if (child.getExtra().size() + child.getChildren().size() > 0) {



                //expand behaviour

                final View.OnClickListener listener = new View.OnClickListener() {

                    // The index is read at click time, not at bind time, because expanding or
                    // collapsing rows above shifts this row's index.
                    @Override
                    public void onClick(View v) {

                        //get position in parent LinearLayout
                        int positionInParent = parent.indexOfChild(view);

                        //if !expanded
                        if (!view.isSelected()) {

                            log.debug("expand cell");
                            // The row's selected flag is the expanded state that the next click
                            // reads; the button's selected flag only mirrors it.
                            view.setSelected(true);

                            //create a new list for the next level
                            ExpandableListView t = new ExpandableListView(parent.getContext());
                            // One level deeper means more indent and a darker background for the
                            // nested rows.
                            t.setAdapter( new VPMultimediaIndexAdapter(child, pages, level+1) );


                            int padding = VPUtilities.dpToPx(v.getContext(), 2);
                            // 2 dp on top and the same amount removed at the bottom.
                            t.setPadding(0, padding, 0, -padding);

                            //add below current row
                            parent.addView(t,positionInParent+1);

                            expandCellButton.setSelected(true);

                        } else { //expanded -> restore

                            log.debug("collapse cell");
                            // Collapsing assumes the nested list still sits right after this row,
                            // where the expand branch put it.
                            view.setSelected(false);

                            //remove next row.
                            parent.removeViewAt(positionInParent+1);

                            expandCellButton.setSelected(false);

                        }

                    }
                };

                // The tag view and the button share one listener, so a click on either toggles the
                // same state.
                tagView.setOnClickListener(listener);
                expandCellButton.setOnClickListener(listener);

            }else{
                expandCellButton.setVisibility(4); //invisible
            }

            //set cell data
            TextView title = (TextView)row.findViewById(R.id.title_label);
            // Titles may hold HTML markup, so they are parsed into styled text.
            Spanned spanned = Html.fromHtml(child.getTitle());
            title.setText(spanned);


            TextView pageNumber = (TextView) row.findViewById(R.id.page_label);
            int pagePosition;
            // The start page is used directly as a zero-based index into the pages list.
            pagePosition = child.getStartPage();

            // An index outside the pages list leaves the label as inflated and only logs; the row
            // is still tagged below.
            try {
                IPage p = pages.get(pagePosition);
                pageNumber.setText(p.getLabel());
            } catch (IndexOutOfBoundsException e){
                //workaround for broken content
                log.warn("WARNING: wrong page index! Index may be incomplete...");
            }

            //add page metadata
            row.setTag(R.id.TAG_PAGE_POSITION,pagePosition);

            // Tagged on the tag view as well as on the row, since the tag view receives clicks of
            // its own.
            tagView.setTag(R.id.TAG_PAGE_POSITION,pagePosition);

        }

        return row;
    }



    /**
     * Builds the row for one extra of this level's item, at the item's current indent and
     * background.
     */
    private View getExtraRow(LinearLayout parent, int position) {

        final LayoutInflater li = LayoutInflater.from(parent.getContext());

        View row = li.inflate(R.layout.indexes_multimedia_list_item, parent, false);


        //indentation
        row.setPadding(getRowIndentForLevel(parent.getContext(), level), 0, 0, 0);
        row.setBackgroundColor(getRowBackgroundColorForLevel(level));

        ImageButton extraIcon = (ImageButton) row.findViewById(R.id.expand_button);
        TextView cellSubtitle = (TextView)row.findViewById(R.id.subtitle_label);


        final IExtra extra	= item.getExtra().get(position);
        // Icon and subtitle depend on the extra's type and on whether it is restricted.
        setupCellForExtraType(extra.getExtraType(), extraIcon, cellSubtitle, extra.isRestricted() );



        //set cell data
        TextView title = (TextView)row.findViewById(R.id.title_label);
        title.setText(extra.getTitle());



        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        // Page positions count from 1, so subtracting 1 gives the same zero-based index used for
        // child rows.
        IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId());

        //add page metadata
        row.setTag(R.id.TAG_PAGE_POSITION, page.getPosition()-1);

        final View tagView = row.findViewById(R.id.tag_view);
        // The tag view is tagged only when the layout contains it.
        if (tagView != null)
            tagView.setTag(R.id.TAG_PAGE_POSITION,page.getPosition()-1);


        TextView pageNumber = (TextView) row.findViewById(R.id.page_label);
        // Concatenation with an empty string turns the label into a String before it is set.
        pageNumber.setText("" + page.getLabel());

        return row;

    }







    /*
    Number of rows: extras plus children of the root item
     */
    public int getChildCount() {
        // A null item yields no rows.
        return item != null ? (item.getExtra().size()+item.getChildren().size()) : 0;
    }






    /************************************
     * ASSETS
     ************************************/

    private void setupCellForExtraType(String extraType, ImageButton extraIcon, TextView cellSubtitle, boolean isRestricted) {

        // Each known type has its own icon; unmatched types fall through to the generic multimedia
        // icon and subtitle.
        log.debug("EXTRA TYPE: "+extraType);


        int iconId;
        String cellSubtitleString = "";


        if (extraType.equals("video")) {
            cellSubtitleString = "Video";
            if (isRestricted) iconId = R.drawable.icon_extra_small_video_restricted;
            else iconId = R.drawable.icon_extra_small_video;
        }
        else if (extraType.equals("audio")) {
            cellSubtitleString = "Audio";
            if (isRestricted) iconId = R.drawable.icon_extra_small_audio_restricted;
            else iconId = R.drawable.icon_extra_small_audio;
        }
        else if (extraType.equals("fileAttachment")) {
            cellSubtitleString = "Allegato scaricabile";
            if (isRestricted) iconId = R.drawable.icon_extra_small_download_restricted;
            else iconId = R.drawable.icon_extra_small_download;
        }
        else if (extraType.equals("digitest")) {
            cellSubtitleString = "Digitest";
            if (isRestricted) iconId = R.drawable.icon_extra_small_esercizio_restricted;
            else iconId = R.drawable.icon_extra_small_esercizio;
        }
        else if (extraType.equals("html")) {
            // Links and galleries have no restricted icon, and their subtitle stays empty.
            iconId = R.drawable.icon_extra_small_link;
        }
        else if (extraType.equals("gallery")) {
            iconId = R.drawable.icon_extra_small_gallery;
        }
        else { //unknown multimedia content
            cellSubtitleString = "Contenuto multimediale";
            if (isRestricted) iconId = R.drawable.icon_extra_small_contenutomultimediale_restricted;
            else iconId = R.drawable.icon_extra_small_contenutomultimediale;
        }

        //update view

        extraIcon.setImageResource(iconId);
        cellSubtitle.setText(cellSubtitleString);

    }


}
