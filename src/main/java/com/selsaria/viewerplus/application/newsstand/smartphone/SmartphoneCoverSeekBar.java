package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Position indicator of the smartphone cover pager: the screen moves it with setProgress/setMax as
 * pages change; it does not react to touches.
 */
public class SmartphoneCoverSeekBar extends SeekBar {

	public SmartphoneCoverSeekBar(Context context) {
		super(context);
	}

	public SmartphoneCoverSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartphoneCoverSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
