package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * A button made of the icon and label views it contains, laid out in a centered row. The whole
 * row is clickable and shows the pressed state of its children.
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
        setAddStatesFromChildren(false);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // icon and label follow the pressed state of the button
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPressed(pressed);
        }
    }
}
