package com.selsaria.viewerplus.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Simple alert dialogs.
 */
public class VPAlertsUtils {

    /**
     * Shows a message with a single OK button that only closes the alert.
     */
    public static void showAlert(Activity activity, String message) {
        showAlert(activity, message, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, 0, null);
    }

    /**
     * Shows a message with a positive and a negative button. Each label is a string resource id; a
     * label of 0 leaves that button out.
     */
    public static void showAlert(Activity activity, String message,
                                 int positiveLabelResId, DialogInterface.OnClickListener positiveListener,
                                 int negativeLabelResId, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        if (positiveLabelResId != 0) {
            builder.setPositiveButton(positiveLabelResId, positiveListener);
        }
        if (negativeLabelResId != 0) {
            builder.setNegativeButton(negativeLabelResId, negativeListener);
        }
        builder.show();
    }
}
