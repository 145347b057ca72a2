package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;

/**
 * Base of the settings and account fragments: the dialogs of {@link VPDialogHelper}, a wait dialog
 * for server calls and a message dialog for their outcome.
 */
public class VPBaseFragment extends Fragment {

    private final VPDialogHelper mDialogs = new VPDialogHelper();

    protected void showWaitDialog(Activity activity, boolean cancelable) {
        mDialogs.showWaitDialog(activity, cancelable);
    }

    protected void dismissWaitDialog() {
        mDialogs.dismissWaitDialog();
    }

    protected void showUserMessageDialog(Activity activity, String title, String message,
            DialogInterface.OnDismissListener onDismissListener) {
        VPDialogHelper.showUserMessageDialog(activity, title, message, onDismissListener);
    }

    @Override
    public void onDestroy() {
        dismissWaitDialog();
        super.onDestroy();
    }
}
