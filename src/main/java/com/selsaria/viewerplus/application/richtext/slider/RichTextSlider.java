package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Gallery;

/**
 * Horizontal strip of the articles of the rich text reader, with the selected one centred. An
 * item is selected by tapping it or by flinging the strip; listeners hear of the selection only
 * once the strip settles.
 */
@SuppressWarnings("deprecation")
public class RichTextSlider extends Gallery {

    public RichTextSlider(Context context) {
        super(context);
        init();
    }

    public RichTextSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichTextSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setCallbackDuringFling(false);
        setSpacing((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        setUnselectedAlpha(0.6f);
    }

    /**
     * Scrolls to the item at position and selects it. Positions out of the adapter are ignored.
     */
    public void setSelectedItem(int position) {
        if (position >= 0 && position < getCount() && position != getSelectedItemPosition()) {
            setSelection(position, true);
        }
    }
}
