package com.selsaria.viewerplus.graphic.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * A message for the user, with a title and an OK button. The message view is exposed so callers
 * can adjust it (scrolling, alignment) before showing.
 */
public class VPUserMessageDialog extends AlertDialog {

    private final TextView mTextView;

    /**
     * @param okListener run when OK is pressed, after which the dialog closes; may be null
     */
    public VPUserMessageDialog(Context context, String title, String message, final DialogInterface.OnClickListener okListener) {
        super(context);
        setTitle(title);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        mTextView = new TextView(context);
        mTextView.setPadding(padding, padding, padding, padding);
        mTextView.setText(message);
        setView(mTextView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (okListener != null) {
                    okListener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });
    }

    public TextView getTextView() {
        return mTextView;
    }
}
