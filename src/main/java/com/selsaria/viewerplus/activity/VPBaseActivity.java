/*
 * Base activity that owns at most one wait dialog. The dialog is created lazily on first show and
 * torn down in onDestroy, so it does not outlive the activity. Show and dismiss are synchronized
 * on the activity instance, and the other lifecycle overrides only defer to VPLifeCycleActivity.
 */
package com.selsaria.viewerplus.activity;

import android.content.Context;
import android.os.Bundle;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPLifeCycleActivity;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

public class VPBaseActivity extends VPLifeCycleActivity {

    /**
     * FORCE_DISABLED, so the debug calls in this class never print, even in debuggable builds.
     */
    private static Logger log = LoggerFactory.getLogger(VPBaseActivity.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    private VPWaitDialog mWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from staying up after the activity is destroyed.
        dismissWaitDialog();
        super.onDestroy();
    }


    /**
     * A null context does nothing; repeated calls reuse the existing dialog and only update its
     * cancelable flag before showing it again.
     */
    protected synchronized void showWaitDialog(final Context context, boolean cancelable) {
        log.debug("showWaitDialog");
        if(context != null) {
            if (mWaitDialog == null) {
                mWaitDialog = new VPWaitDialog(context, false, null);

            }
            mWaitDialog.setCancelable(cancelable);
            mWaitDialog.show();
        }
    }

    protected synchronized void dismissWaitDialog() {
        log.debug("dismissWaitDialog");
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                log.debug("waitDialog %s showing %s", mWaitDialog, mWaitDialog.isShowing());
                mWaitDialog.dismiss();
            }
        }
        // Cleared even when the dialog was not showing, so the next showWaitDialog builds a fresh
        // dialog for whatever context it is given.
        mWaitDialog = null;
    }


}
