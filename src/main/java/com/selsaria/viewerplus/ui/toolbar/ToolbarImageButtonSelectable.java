package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A toolbar button that stays on, like the slider or the areas button: while selected it gets a
 * light background behind its icon, and its own background back once unselected.
 */
public class ToolbarImageButtonSelectable extends ToolbarImageButton {

    private static final int SELECTED_COLOR = Color.argb(70, 255, 255, 255);

    private Drawable mUnselectedBackground;
    private boolean mShowingSelectedBackground;

    public ToolbarImageButtonSelectable(Context context) {
        super(context);
    }

    public ToolbarImageButtonSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarImageButtonSelectable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected && !mShowingSelectedBackground) {
            mUnselectedBackground = getBackground();
            mShowingSelectedBackground = true;
            setBackground(new ColorDrawable(SELECTED_COLOR));
        } else if (!selected && mShowingSelectedBackground) {
            mShowingSelectedBackground = false;
            setBackground(mUnselectedBackground);
        }
    }
}
