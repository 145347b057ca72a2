package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Horizontal carousel: the current item is centred and its neighbours peek in at both sides. Use
 * it with a VPCarouselAdapter set both as adapter and as page change listener.
 */
public class VPCarousel extends ViewPager {

	/**
	 * Fraction of the carousel width taken by the centred item.
	 */
	private static final float ITEM_WIDTH_FRACTION = 0.4f;

	public VPCarousel(Context context) {
		super(context);
		init();
	}

	public VPCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClipToPadding(false);
		setClipChildren(false);
		setOffscreenPageLimit(3);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The side padding leaves room for the neighbours, drawn because clipToPadding is off.
		int sidePadding = (int) (w * (1f - ITEM_WIDTH_FRACTION) / 2f);
		setPadding(sidePadding, getPaddingTop(), sidePadding, getPaddingBottom());
	}
}
