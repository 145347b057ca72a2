package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Endless adapter of a VPCarousel: the pages repeat the items many times and the carousel starts
 * in the middle (getFirstPage), so it can be scrolled both ways. The centred item is shown at full
 * size and the others smaller, scaling while the user scrolls. A tap on an item calls
 * onCarouselItemViewAction with the item's position in the list.
 */
public abstract class VPCarouselAdapter<T> extends PagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * How many times the items are repeated.
	 */
	private static final int LOOPS = 1000;
	/**
	 * Scale of the items that are not centred.
	 */
	private static final float MIN_SCALE = 0.7f;

	protected Context mContext;
	protected VPCarousel mCarousel;
	protected List<T> mItems;

	private final SparseArray<VPCarouselItemView<T>> mItemViews = new SparseArray<VPCarouselItemView<T>>();

	public VPCarouselAdapter(Context context, VPCarousel carousel, List<T> items) {
		mContext = context;
		mCarousel = carousel;
		mItems = items;
	}

	protected abstract VPCarouselItemView<T> getNewItemView(Context context);

	/**
	 * Called when an item is tapped.
	 *
	 * @param realPosition position of the item in the list
	 */
	protected abstract void onCarouselItemViewAction(VPCarouselItemView<T> item, int realPosition);

	/**
	 * Page to open the carousel on: the first item in the middle of the repetitions.
	 */
	public int getFirstPage() {
		if (mItems.size() <= 1) {
			return 0;
		}
		return (LOOPS / 2) * mItems.size();
	}

	/**
	 * @param position a page position
	 * @return the item shown on that page
	 */
	public T getItem(int position) {
		return mItems.get(getRealPosition(position));
	}

	protected int getRealPosition(int position) {
		return position % mItems.size();
	}

	@Override
	public int getCount() {
		if (mItems == null) {
			return 0;
		}
		return mItems.size() <= 1 ? mItems.size() : mItems.size() * LOOPS;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final VPCarouselItemView<T> itemView = getNewItemView(mContext);
		itemView.setItem(getItem(position), position == mCarousel.getCurrentItem() ? 1f : MIN_SCALE);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCarouselItemViewAction(itemView, getRealPosition(position));
			}
		});
		mItemViews.put(position, itemView);
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mItemViews.remove(position);
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The page leaving shrinks while the next one grows.
		VPCarouselItemView<T> current = mItemViews.get(position);
		if (current != null) {
			current.setScaleBoth(1f - (1f - MIN_SCALE) * positionOffset);
		}
		VPCarouselItemView<T> next = mItemViews.get(position + 1);
		if (next != null) {
			next.setScaleBoth(MIN_SCALE + (1f - MIN_SCALE) * positionOffset);
		}
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mItemViews.size(); i++) {
			mItemViews.valueAt(i).setScaleBoth(mItemViews.keyAt(i) == position ? 1f : MIN_SCALE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
