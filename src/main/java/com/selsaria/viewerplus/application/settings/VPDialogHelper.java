package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

/**
 * The wait and message dialogs of {@link VPBaseFragment} and {@link VPBasePreferenceFragment}.
 * At most one wait dialog is shown at a time.
 */
class VPDialogHelper {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private VPWaitDialog mWaitDialog;

    /**
     * Shows the wait dialog over the activity, unless one is already showing.
     */
    void showWaitDialog(Activity activity, boolean cancelable) {
        if (activity == null || (mWaitDialog != null && mWaitDialog.isShowing())) return;
        mWaitDialog = new VPWaitDialog(activity, cancelable, null);
        mWaitDialog.show();
    }

    /**
     * Closes the wait dialog; it may be called from any thread.
     */
    void dismissWaitDialog() {
        final VPWaitDialog dialog = mWaitDialog;
        mWaitDialog = null;
        if (dialog == null) return;
        Runnable close = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        // On the main thread, as when the screen is destroyed, it closes at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            close.run();
        } else {
            mMainHandler.post(close);
        }
    }

    /**
     * Shows a message with an OK button; it may be called from any thread.
     *
     * @param onDismissListener told when the dialog closes; may be null
     */
    static void showUserMessageDialog(final Activity activity, final String title, final String message,
            final DialogInterface.OnDismissListener onDismissListener) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                VPUserMessageDialog dialog = new VPUserMessageDialog(activity, title, message, null);
                dialog.setOnDismissListener(onDismissListener);
                dialog.show();
            }
        });
    }
}
