package com.selsaria.viewerplus.application.multi_index.indexes.multimedia;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPJsonParser;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the issue's multimedia extras as a one-level expandable list.
 */
public class VPMultimediaIndexFragment extends Fragment {
	
	protected static final int MAX_LEVELS = 2;
	
	protected List<IExtra> mExtras;
	
	
	public VPMultimediaIndexFragment() {	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        
        //
		//READ INDEX
		////
        
        //get index file
        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        // The index file is index.json inside the issue's databases directory.
        File issueDir = VPApplication.getInstance().getFileManager().getIssueDatabasesDir(issueId);
        String indexFile = issueDir.getAbsolutePath()+"/"+"index.json"; 
        
        //parse index file to map
        File f = new File(indexFile);
        FileInputStream fis=null;
		// If the file is missing, the stack trace is printed and fis stays null when it reaches
		// the parser.
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
        //read
        ArrayList<Object> arrayData = VPJsonParser.jsonToArray(fis);
        Map<String, Object> mapData = new HashMap<String, Object>();
        // Root node in the shape parseItem reads: a map whose "children" holds the top-level
        // entries.
        mapData.put("children", arrayData);
        
        
        //compose layout
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.indexes_collassable_list,container,false);
        
        //read extras (multimedia outside table of contents)
        mExtras = getExtras();
       
        // The list shows only the extras from getExtras, one level deep. container must not be
        // null.
        ExpandableListView t;
        t = new ExpandableListView(container.getContext());
        t.setAdapter(new VPMultimediaSingleLevelIndexAdapter(mExtras));
        t.setScrollContainer(true);
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = VPUtilities.dpToPx(container.getContext(), 2);
        // 2 dp padding on top, right and bottom, none on the left.
        t.setPadding(0, padding, padding, padding);
        
        scrollView.addView(t);

        return scrollView;
		
	}
	

	/************************************* 
	Recursive method to assemble index structure.

	Each map node will have:
	- a "children" list
	- a "title" string

	IMPORTANT: this implementation searches extras and puts them in to the list of item's extra
	 ************************************/

	
	/*
	@Param siblingMaxPage: an upper boundary put in place by the parent level, so that sibling
						   subranges do not overlap.
	@Param level: defines how many children levels should we build now?
	 */
	protected VPMultimediaItem parseItem(Map<String, Object> data, int siblingMaxPage, int level) {


		// Builds one node and, while level > 0, its subtree. The node covers the half-open page
		// range [minPage, maxPage).
		VPMultimediaItem item = new VPMultimediaItem();
		List<VPMultimediaItem> itemChilds = new ArrayList<VPMultimediaItem>();

		// children must not be null when level > 0. Null entries are skipped.
		ArrayList<Object> children = (ArrayList<Object>)data.get("children");

		// A "page" value always beats the MIN_VALUE floor. A node without "page" starts at
		// Integer.MIN_VALUE.
		int minPage = this.getMinPage(Integer.MIN_VALUE, data);


		//recursive call on children
		if (level > 0) {

			for (int position=0; position<children.size(); position++) {

				HashMap<String,Object> childMap = (HashMap<String,Object>) children.get(position);

				if (childMap != null) {

					// A child's upper bound is the next sibling's start, floored at this node's
					// start. For example, node page "3" (start 2) and next sibling "7" give bound
					// 6. The last child inherits siblingMaxPage.
					if (position+1 < children.size()) {
						//pass next sibling max page
						itemChilds.add( this.parseItem(childMap, getMinPage(minPage, (HashMap<String,Object>) children.get(position+1) ), level-1) );
					} else
						itemChilds.add( this.parseItem(childMap,siblingMaxPage, level-1) );

				}
			}
		}

		// Empty children are pruned first, so they cannot narrow maxPage.
		this.removeEmptyChilds(itemChilds);
		// The end is the smallest start among children, capped by siblingMaxPage. With bound 10
		// and children starting at 4 and 7, maxPage is 4.
		int maxPage = this.getMaxPage(itemChilds, siblingMaxPage);


		//-------- SET ITEM DATA --------//
		item.setStartPage(minPage);
		item.setEndPage(maxPage);
		item.setTitle((String) data.get("title"));
		// Runs after recursion, so children claim their extras from mExtras first. Earlier
		// siblings claim before later ones, and this node keeps only what is left in its range.
		item.setExtra( this.filterExtras(minPage, maxPage) );
		item.setChildren(itemChilds);

		return item;

	}


	/*
	Get the start page of a subtree page range
	 */
	protected int getMinPage(int minPage, Map<String,Object> childMap) {

		// "page" is a one-based numeric string, so "12" gives 11. A non-numeric value throws
		// NumberFormatException.
		if ( childMap.containsKey("page") )
			return Math.max(minPage, Integer.valueOf((String) childMap.get("page"))-1 );

		return minPage;
	}


	/*
	Get the upper page bound of a subtree page range
	 */
	protected int getMaxPage(List<VPMultimediaItem> items, int maxPage) {

		for (int pos=0; pos<items.size(); pos++) {

			VPMultimediaItem child = items.get(pos);
			// Null children do not narrow the bound.
			if (child != null)
				maxPage = Math.min(maxPage, child.getStartPage());

		}

		return maxPage;
	}



	/*
		In order not to add row with no children nor extra
	 */
	protected void removeEmptyChilds(List<VPMultimediaItem> items) {

		if (items != null && items.size()>0) {

			List<VPMultimediaItem> emptyChilds = new ArrayList<VPMultimediaItem>();

			for (VPMultimediaItem item : items) {
				if (item != null) {
					// Children with neither children nor extras are removed from the list passed
					// in.
					if ( (item.getChildren().size() <= 0) && (item.getExtra().size()<=0) )
						emptyChilds.add(item);
				}
			}

			items.removeAll(emptyChilds);

		}

	}

	
	
	/*
	Find extras in page range.
	
	Also, remove such extras from main extra list.
	*/
	protected List<IExtra> filterExtras(int minPage, int maxPage) {

		List<IExtra> filteredExtras = new ArrayList<IExtra>();

		// A null mExtras gives an empty result.
		if (mExtras != null) {

			//retrieve real page range
			long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();

			// Extras are removed after the loop. Removing them inside the for-each would throw
			// ConcurrentModificationException.
			for (IExtra extra: mExtras) {

				IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId());
				int extraPage = page.getPosition() - 1;

				// Half-open range: min 2 and max 6 take zero-based pages 2 to 5.
				if ((extraPage >= minPage) && (extraPage < maxPage)) {
					filteredExtras.add(extra);
				}
			}

			//remove it from current extras
			mExtras.removeAll(filteredExtras);
		}

		return filteredExtras;

	}


	/*
		Collects the extras of all pages, skipping restricted extras unless isRestrictedUser()
		and the non-multimedia extra types.
    */

	protected List<IExtra> getExtras() {

		long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
		List<IPage> pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
		List<IExtra> extras = new ArrayList<IExtra>();

		// Restricted extras are included only when isRestrictedUser() is true.
		boolean restrictedUser = VPApplication.getInstance().getUserManager().isRestrictedUser();

		// Order follows the page order, then each page's extras.
		for (IPage page: pages) {

			List<IExtra> extraList = VPApplication.getInstance().getIssueManager().getIssue().getExtrasForPageId(issueId,page.getId());

			for (IExtra extra: extraList) {

				if (!extra.isRestricted() || restrictedUser) {

					String extraType = extra.getExtraType();

					// These types are left out of the list.
					if ( !(
							extraType.equals("richText") ||
									extraType.equals("pageLink") ||
									extraType.equals("link") ||
									extraType.equals("digitest") ||
									extraType.equals("group") ||
									extraType.equals("indepthPopup")
					) ) {
						extras.add(extra);
					}
				}
			}
		}

		return extras;

		}

	
}
