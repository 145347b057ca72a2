package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel shown over the reader by a PopupContainer, on a dark translucent background. Its id
 * tells the listeners of the container which popup it is.
 */
public class Popup extends FrameLayout {

    private static final int BACKGROUND_COLOR = Color.argb(220, 30, 30, 30);

    public Popup(Context context) {
        super(context);
        init();
    }

    public Popup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(BACKGROUND_COLOR);
        // Touches on the popup stay on it and do not reach the page below
        setClickable(true);
    }
}
