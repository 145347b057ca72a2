/*
 * Gives preference screens a wait dialog and a message dialog through VPDialogHelper. Each
 * fragment owns its own helper, so its wait dialog is tracked per screen. onDestroy closes a wait
 * dialog that is still showing before the fragment is torn down.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;

/**
 * Base of the preference screens: the same wait and message dialogs as {@link VPBaseFragment}.
 */
public class VPBasePreferenceFragment extends PreferenceFragment {

    private final VPDialogHelper mDialogs = new VPDialogHelper();

    protected void showWaitDialog(Activity activity, boolean cancelable) {
        mDialogs.showWaitDialog(activity, cancelable);
    }

    protected void dismissWaitDialog() {
        mDialogs.dismissWaitDialog();
    }

    protected void showUserMessageDialog(Activity activity, String title, String message,
            DialogInterface.OnDismissListener onDismissListener) {
        // The message dialog keeps no state in the helper, so the static call serves every
        // fragment alike.
        VPDialogHelper.showUserMessageDialog(activity, title, message, onDismissListener);
    }

    @Override
    public void onDestroy() {
        dismissWaitDialog();
        super.onDestroy();
    }
}
