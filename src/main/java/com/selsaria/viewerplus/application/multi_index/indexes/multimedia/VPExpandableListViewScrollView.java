package com.selsaria.viewerplus.application.multi_index.indexes.multimedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView subclass whose three constructors forward to the matching ScrollView constructors,
 * so it can be built in code or inflated from XML with or without a style, and each then calls
 * init.
 */
public class VPExpandableListViewScrollView extends ScrollView {
	
	
	
	public VPExpandableListViewScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	public VPExpandableListViewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public VPExpandableListViewScrollView(Context context) {
		super(context);
		init();
	}
	
	
	
	private void init () {
	}
	
	

}
