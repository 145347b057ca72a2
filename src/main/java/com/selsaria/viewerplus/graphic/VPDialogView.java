package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Panel styled as a dialog box (raised; white with rounded corners unless the layout gives a
 * background) for content shown in place inside a layout rather than in a window. Its children are
 * stacked vertically unless the layout sets another orientation.
 */
public class VPDialogView extends LinearLayout {

    private static final int CORNER_RADIUS_DP = 4;
    private static final int ELEVATION_DP = 8;

    public VPDialogView(Context context) {
        this(context, null);
    }

    public VPDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
        float density = getResources().getDisplayMetrics().density;
        // only when the layout gives no background of its own
        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(CORNER_RADIUS_DP * density);
            setBackground(background);
        }
        setElevation(ELEVATION_DP * density);
    }
}
