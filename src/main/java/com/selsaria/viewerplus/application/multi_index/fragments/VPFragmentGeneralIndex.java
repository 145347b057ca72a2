/*
 * Builds the general index tab from the issue's index.json. It shows a side list of top-level
 * sections with page thumbnails and a sticky-header list of their nested entries. The JSON tree is
 * parsed once in onCreateView and given to both adapters. GeneralIndexAdapter flattens the tree so
 * that level-1 items become sticky headers and deeper items become rows. Tapping a section scrolls
 * the main list to that section's first row, and tapping a row returns the entry's zero-based page
 * to the host activity and closes it.
 */
package com.selsaria.viewerplus.application.multi_index.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VPFragmentGeneralIndex extends VPFragment {
    /**
     * The issue whose pages, rasters and index file are used. It is set at the start of
     * onCreateView and read by every view binding.
     */
    long mIssueId;

    Logger log = LoggerFactory.getLogger(VPFragmentGeneralIndex.class);

    /**
     * One row or header of the flattened index. A single view class serves both, and the item's
     * level decides how it is styled.
     */
    class GeneralIndexItemView extends LinearLayout{
        TextView mTitleTextView;
        TextView mPageNumberTextView;

        View topSeparator;
        View bottomSeparator;

        public GeneralIndexItemView(Context context) {
            super(context);
            init();
        }

        private void init(){
            inflate(getContext(), R.layout.multilevel_index_item, this);
            mTitleTextView = (TextView) findViewById(R.id.multilevel_index_section_name);
            mPageNumberTextView = (TextView) findViewById(R.id.multilevel_index_pagenumber);

            topSeparator = findViewById(R.id.multilevel_index_top_separator);
            bottomSeparator = findViewById(R.id.multilevel_index_bottom_separator);
        }

        public void setItem(EduIndexItem item, Long issueId){
            // Index pages are 1-based but the page list is 0-based, so page 1 maps to get(0). This
            // lookup runs even for level-1 items, whose page label stays hidden.
            IPage pageObj = (IPage)VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId).get(item.getPage() - 1);
            mTitleTextView.setText(item.getTitle());
            // The indent grows by 20dp per level: level 2 starts at 40dp and level 3 at 60dp.
            mTitleTextView.setPadding(item.getLevel() * VPUtilities.dpToPx(getActivity(), 20), mTitleTextView.getPaddingTop(), mTitleTextView.getPaddingRight(), mTitleTextView.getPaddingBottom());
            mTitleTextView.setTypeface(null, (item.getLevel() == 1? Typeface.BOLD : Typeface.NORMAL));
            mTitleTextView.setGravity(item.getLevel() > 1 ? (Gravity.CENTER_VERTICAL | Gravity.LEFT) : Gravity.CENTER);

            // Level-1 items act as section headers: bold, centered, framed by separators and with
            // no page number. Deeper levels are left-aligned and show the page label instead.
            if(item.getLevel() == 1){
                mPageNumberTextView.setVisibility(View.GONE);
                topSeparator.setVisibility(View.VISIBLE);
                bottomSeparator.setVisibility(View.VISIBLE);
            }else{
                mPageNumberTextView.setVisibility(View.VISIBLE);
                mPageNumberTextView.setText("" + pageObj.getLabel());

                topSeparator.setVisibility(View.GONE);
                bottomSeparator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A row of the side list: the section title, a thumbnail of its page and a page caption.
     */
    class SectionView extends LinearLayout {
        TextView mTitleTextView;
        ImageView mImageView;
        TextView mPageNumberTextView;

        public SectionView(Context context) {
            super(context);
            init();
        }

        private void init(){
            inflate(getContext(), R.layout.multilevel_index_section, this);
            mTitleTextView = (TextView) findViewById(R.id.multilevel_index_section_name);
            mImageView = (ImageView) findViewById(R.id.multilevel_index_thumbnail);
            mPageNumberTextView = (TextView) findViewById(R.id.multilevel_index_section_page);
        }

        public void setItem(EduIndexItem item, Long issueId){
            IPage pageObj = (IPage)VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId).get(item.getPage() - 1);
            mTitleTextView.setText(item.getTitle());
            // The page's raster file is decoded from disk on every bind, with no caching in this
            // class.
            Bitmap bmp = BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getIssuePageRaster(mIssueId, "30", item.getPage()).getAbsolutePath());
            mImageView.setImageBitmap(bmp);
            // The caption is the page string resource, a space, and then the page's label rather
            // than its index.
            String pageText = getResources().getString(R.string.page) + " " + pageObj.getLabel();
            mPageNumberTextView.setText(pageText);
        }
    };

    /**
     * getView always builds or reuses a SectionView, so the layout resource ids passed to the
     * constructor are never inflated.
     */
    class SectionsAdapter extends ArrayAdapter<EduIndexItem>{

        public SectionsAdapter(Context context, int resource,
                               int textViewResourceId, List<EduIndexItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            SectionView view;
            // A recycled view is cast straight to SectionView, which holds because this adapter
            // creates no other view type.
            if(convertView != null){
                view = (SectionView) convertView;
            }else{
                view = new SectionView(getContext());
            }
            view.setItem(getItem(position), mIssueId);
            return view;
        }
    }

    /**
     * Turns the index tree into a flat list of rows, plus section data for the sticky headers and
     * the section indexer.
     */
    class GeneralIndexAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

        /**
         * The top-level items as given. Headers and getSections look them up by section index.
         */
        EduIndexItem[] sections;
        /**
         * Only items deeper than level 1, in pre-order; these are the list's rows.
         */
        List<EduIndexItem> mItems;
        /**
         * For each section, its pre-order position counting headers as well. It runs ahead of the
         * row index by the section's own index.
         */
        int[] mSectionIndices;
        /**
         * A running pre-order counter that every visited node advances during flattening.
         */
        int mPosition;

        public GeneralIndexAdapter(List<EduIndexItem> items) {
            // A null list gives an adapter with no rows and no sections.
            if(items == null){
                items = new ArrayList<EduIndexItem>();
            }

            sections = items.toArray(new EduIndexItem[]{});
            mItems = new ArrayList<EduIndexItem>();
            mSectionIndices = new int[sections.length];
            mPosition = 0;
            makeFlat(items, "");
            for(int i = 0; i < sections.length; i++){
                log.info("section: %s -> %d", sections[i].getTitle(), mSectionIndices[i]);
            }
        }

        /**
         * Walks the tree depth first, giving each node a parentId and advancing mPosition for
         * every node. For example, A(a1,a2), B(b1) visits A=0, a1=1, a2=2, B=3, b1=4, so mItems is
         * [a1,a2,b1] and mSectionIndices is [0,3].
         */
        void makeFlat(List<EduIndexItem> list, String parentId){
            int i = 0;
            for(EduIndexItem section : list){
                List<EduIndexItem> childs = section.getChildren();
                // Top-level items get an empty parentId, and children get their parent's
                // "level_page_title".
                section.parentId = parentId;
                log.info((section.getLevel() == 1 ? "SECTION: " + section.getTitle() + " - position " + mPosition : "subsection " + section.getTitle() + " - level " + section.getLevel() +" - position " + mPosition));
                if(section.level > 1){
                    mItems.add(section);
                }else{
                    // First-level items are headers only: remember where each one starts.
                    mSectionIndices[i] = mPosition;
                    // i restarts at 0 in every call, so level-1 items are expected only in the top
                    // list, whose length sized mSectionIndices.
                    ++i;
                }

                ++mPosition;
                // Recurses only into non-empty child lists.
                if(childs != null && childs.size() > 0){
                    makeFlat(childs, section.level + "_" + section.page + "_" + section.title);
                }
            }
        }

        @Override
        public int getCount() {
            // Headers are not counted here; the sticky list adds them through getHeaderView.
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EduIndexItem item = mItems.get(position);
            GeneralIndexItemView itemView;
            if(convertView == null){
                itemView = new GeneralIndexItemView(getActivity());
            }else{
                itemView = (GeneralIndexItemView) convertView;
            }

            itemView.setItem(item, mIssueId);
            return itemView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // The header shows the section that owns the row at this position, and setItem styles
            // it as level 1.
            EduIndexItem section = sections[getSectionForPosition(position)];
            GeneralIndexItemView itemView;
            if(convertView == null){
                itemView = new GeneralIndexItemView(getActivity());
            }else{
                itemView = (GeneralIndexItemView) convertView;
            }

            itemView.setItem(section, mIssueId);
            return itemView;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows in the same section share this id, which lets the sticky list draw one header
            // per section.
            return getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // With no sections the position is 0. Out-of-range section numbers are clamped to the
            // first or last section.
            if (mSectionIndices.length == 0) {
                return 0;
            }

            if (section >= mSectionIndices.length) {
                section = mSectionIndices.length - 1;
            } else if (section < 0) {
                section = 0;
            }
            // The result counts headers, so a caller wanting a row index must subtract the section
            // number, as the section click listener does.
            return mSectionIndices[section];
        }

        @Override
        public int getSectionForPosition(int position) {
            // Adds index to position to make up for the headers missing from mItems, then finds
            // the first section that starts after that point. With mSectionIndices [0,3], row 1
            // gives 1+1<3 at index 1, so section 0. Row 2 gives 2+1<3, which is false, so the loop
            // ends and the last section, 1, is returned.
            for (int index = 0; index < mSectionIndices.length; index++) {
                log.info("position %d - mSectionIndices[%d]=%d", position, index, mSectionIndices[index]);
                if ((position+index) < mSectionIndices[index]) {
                    log.info("--sectionForPosition(%d) -> %d", position, index - 1);
                    return index - 1;
                }
            }
            log.info("sectionForPosition(%d) -> %d", position, mSectionIndices.length - 1);
            return mSectionIndices.length - 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This must come before any adapter is set, because every binding reads mIssueId.
        mIssueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();

        View inflatedView = inflater.inflate(R.layout.fragment_multi_index_general, null);
        ListView sectionsListView = (ListView) inflatedView.findViewById(R.id.general_index_sections_list_view);
        final StickyListHeadersListView indexListView = (StickyListHeadersListView) inflatedView.findViewById(R.id.general_index_list_view);

        File issueDir = VPApplication.getInstance().getFileManager().getIssueDatabasesDir(mIssueId);
        // index.json sits in the issue's databases directory.
        String indexFile = issueDir.getAbsolutePath() + "/index.json";

        ObjectMapper mapper = new ObjectMapper();

        try {
            // The JSON root must be an array of items, and Jackson builds the nested children from
            // it.
            List<EduIndexItem> items = mapper.readValue(new File(indexFile), new TypeReference<List<EduIndexItem>>(){});
            // Both adapters share the same item objects, and GeneralIndexAdapter sets their
            // parentId while flattening.
            sectionsListView.setAdapter(new SectionsAdapter(getActivity(), 0, 0, items));
            final GeneralIndexAdapter generalIndexAdapter = new GeneralIndexAdapter(items);
            sectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Converts a section's header-inclusive position into a row index; in the
                    // example above, section 1 at 3 gives row 2.
                    int scrollPosition = generalIndexAdapter.getPositionForSection(position) - position;
                    indexListView.smoothScrollToPosition(scrollPosition);
                }
            });
            indexListView.setAdapter(generalIndexAdapter);

            indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is one of the flattened entries, and its 1-based page is passed to
                    // gotoPage.
                    EduIndexItem eduIndexItem = (EduIndexItem)indexListView.getItemAtPosition(position);
                    gotoPage(eduIndexItem.getPage());
                }
            });

        } catch (JsonParseException e) {
            // Any read or parse failure only prints the stack trace. The view is still returned
            // with no adapters set, so both lists stay empty.
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inflatedView;
    }

    private void gotoPage(int page) {
        Intent intent = new Intent();
        // Converts the 1-based page into the zero-based "pagePosition" that the host activity also
        // returns, then closes the activity with RESULT_OK.
        intent.putExtra("pagePosition", page - 1);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public VPAppSection getSectionName() {
        return null;
    }

    @Override
    public String getName() {
        // The simple class name serves as this fragment's name.
        return VPFragmentGeneralIndex.class.getSimpleName();
    }


}
