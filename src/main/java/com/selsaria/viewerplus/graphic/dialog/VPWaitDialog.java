package com.selsaria.viewerplus.graphic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal spinner shown while the app waits for a long operation. It has no title and no buttons;
 * it does not close on outside touches.
 */
public class VPWaitDialog extends Dialog {

    /**
     * A wait dialog that the back key cannot cancel.
     */
    public VPWaitDialog(Context context) {
        this(context, false, null);
    }

    public VPWaitDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(new ProgressBar(context));
    }
}
