package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * A button made of the icon and label views it contains, laid out in a centered row. The whole
 * row is clickable; its non-clickable children show its pressed state.
 */
public class ImageTextButton extends LinearLayout {

    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
    }
}
