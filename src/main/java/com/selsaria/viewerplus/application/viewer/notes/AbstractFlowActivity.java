package com.selsaria.viewerplus.application.viewer.notes;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.core.VPActivity;

/**
 * Base of the dialog-like flows built in code: a white box in the middle of a dimmed, untitled
 * window.
 */
public abstract class AbstractFlowActivity extends VPActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Sets the content view and returns the (vertical) dialog box to fill.
     */
    protected LinearLayout setDialogContentView() {
        // Tapping around the dialog closes the flow.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout dialog = new LinearLayout(this);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setBackgroundColor(Color.WHITE);
        // Consumes its own clicks so they do not close the flow.
        dialog.setClickable(true);
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(480));
        root.addView(dialog, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        return dialog;
    }

    protected int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
