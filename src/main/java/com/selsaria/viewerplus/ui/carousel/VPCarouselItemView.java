package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One item of a VPCarousel. Subclasses build their content in init(Context), which they call from
 * their own constructors, and bind an item in setItem.
 */
public abstract class VPCarouselItemView<T> extends FrameLayout {

	public VPCarouselItemView(Context context) {
		super(context);
	}

	public VPCarouselItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract void init(Context context);

	/**
	 * @param item the item to show
	 * @param scaleBothValue scale of the view, 1 for the centred item
	 */
	public abstract void setItem(T item, float scaleBothValue);

	/**
	 * Scales the view on both axes.
	 */
	public void setScaleBoth(float scale) {
		setScaleX(scale);
		setScaleY(scale);
	}
}
