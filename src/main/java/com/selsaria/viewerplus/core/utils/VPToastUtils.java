package com.selsaria.viewerplus.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Toasts on the application context. The show methods may be called from any thread: the toast is
 * always shown from the main thread.
 */
public class VPToastUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(String message) {
        showToastWithDuration(message, Toast.LENGTH_SHORT);
    }

    public static void showToast(int messageResId) {
        showToastWithDuration(messageResId, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(int messageResId, int duration) {
        showToastWithDuration(VPApplication.staticContext.getString(messageResId), duration);
    }

    public static void showToastWithDuration(final String message, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getToastWithDuration(message, duration).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getToastWithDuration(message, duration).show();
                }
            });
        }
    }

    /**
     * Builds the toast without showing it, so the caller can show and cancel it later. Must be called
     * on a thread with a looper.
     */
    public static Toast getToastWithDuration(String message, int duration) {
        return Toast.makeText(VPApplication.staticContext, message, duration);
    }
}
