/*
 * Pager adapter that shows catalog items either one per page as a MainIssueView or four per page
 * in a FourCoversContainer, depending on the catalog key's single-view flag. getCount and
 * instantiateItem check the same flag, so page positions map to item indices the same way in both.
 * Page views are added to the container when created and removed when destroyed, and each page's
 * view is also its key object.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.List;

public class SmartphoneCoverViewPagerAdapter extends PagerAdapter {
	
	private final static Logger log = LoggerFactory.getLogger(SmartphoneCoverViewPagerAdapter.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
	
	public static final String MODE_ICON = "icon";
	public static final String MODE_ISSUE = "issue";
	
	private OnCoverClickListener listener = null;
	
	private ICatalogKey catalogKey;

	private List<ICatalogSectionItem> items;

	public SmartphoneCoverViewPagerAdapter(Context context, List<ICatalogSectionItem> items, OnCoverClickListener listener, ICatalogKey key) {
		this.items = items;
		this.listener = listener;
		this.catalogKey = key;
	}

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
		
		log.info("instantiateItem, position:" + position);
		
		View viewToAdd;

		if (catalogKey.isSingleView()) {
			MainIssueView mainIssueView = instantiateMainIssueItem(container.getContext());

			mainIssueView.setItem(this.catalogKey, this.items.get(position));
			container.addView(mainIssueView);

			viewToAdd = mainIssueView;
		} else {
			// Page p covers indices 4p to 4p+3, so with 5 items, page 1 gets index 4 plus three
			// nulls from getCatalogItem.
			int fst = position*4;
			int snd = position*4+1;
			int trd = position*4+2;
			int fth = position*4+3;

			log.info("Position " + position + " - fst:" + fst + " snd:" + snd + " trd:" + trd + " fth:" + fth);

			ICatalogSectionItem fistItem = getCatalogItem(fst);
			ICatalogSectionItem secondItem = getCatalogItem(snd);
			ICatalogSectionItem thirdItem = getCatalogItem(trd);
			ICatalogSectionItem fourthItem = getCatalogItem(fth);

			FourCoversContainer fourCoversContainer = new FourCoversContainer(container.getContext());

			fourCoversContainer.setItems(this.catalogKey, fst, snd, trd, fth, fistItem, secondItem, thirdItem, fourthItem, null, null, null, null, listener);

			container.addView(fourCoversContainer);

			viewToAdd = fourCoversContainer;
		}
		
		return viewToAdd;
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
		int count = 0;
		
		if (this.items != null) {
			if (catalogKey.isSingleView()) {
				count = this.items.size();
			} else if (this.items.size() == 0) {
				count = 0;
			} else if (this.items.size() == 1) {
				count = 1;
			} else {
				// The page count is the item count divided by four, rounded up: 5 items give 1.25
				// against 1, so 2 pages, and 8 items give 2 against 2, so 2 pages.
				float size = (float) this.items.size() / 4;
				float sizeint = (float) (this.items.size() / 4);
				
				count = (int) (((size - sizeint) > 0) ? sizeint + 1 : sizeint);
			}
		}
        
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as its key.
        return view == object;
    }
    
    protected MainIssueView instantiateMainIssueItem(Context context) {
    	return new MainIssueView(context);
    }

    public ICatalogSectionItem getCatalogItem(int pos) {
		// Returns null for any index outside the list, or when the list is null or empty, which is
		// how a short last page gets empty slots.
		return  (this.items != null && this.items.size() > 0 && pos < this.items.size() && pos >= 0 ) ? this.items.get(pos) : null;
	}
}
