/*
 * Shows at most one popup at a time in a RelativeLayout layer over the reader. addPopup first
 * hides any popup already shown, then places the new one by its PopupPosition, stores it in
 * mPopup, makes the container visible and tells the showing listener. hide clears mPopup before it
 * removes the view and tells the hiding listener. Each listener slot holds one listener; setting
 * it again replaces the previous one.
 */
package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

/**
 * The layer over the reader that shows one popup at a time. Adding a popup hides the one shown
 * before; listeners hear of each popup shown and hidden. Outside its popup the container lets
 * touches through to the reader.
 */
public class PopupContainer extends RelativeLayout {

    private static final Logger log = LoggerFactory.getLogger(PopupContainer.class);

    public enum PopupPosition {
        /** Centred, just above the bottom toolbar. */
        CENTER_HORIZONTAL_ALIGN_BOTTOM
    }

    public interface OnShowingPopupListener {
        void onShowingPopup(Popup popup);
    }

    public interface OnHidingPopupListener {
        void onHidingPopup(Popup popup);
    }

    private Popup mPopup;
    private OnShowingPopupListener mOnShowingPopupListener;
    private OnHidingPopupListener mOnHidingPopupListener;

    public PopupContainer(Context context) {
        super(context);
    }

    public PopupContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnShowPopupListener(OnShowingPopupListener listener) {
        mOnShowingPopupListener = listener;
    }

    public void setOnHidePopupListener(OnHidingPopupListener listener) {
        mOnHidingPopupListener = listener;
    }

    public Popup getPopup() {
        return mPopup;
    }

    public void addPopup(Popup popup, PopupPosition position) {
        // Hiding first keeps the one-popup rule: the previous popup is removed and its hiding
        // listener fires before the new popup's showing listener.
        hide();
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (position) {
            case CENTER_HORIZONTAL_ALIGN_BOTTOM:
            // Any other position falls back to this layout, so the params always get a placement.
            default:
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(ALIGN_PARENT_BOTTOM);
                // The margin lifts the popup above the bottom toolbar by the toolbar_size
                // dimension, truncated to whole pixels.
                params.bottomMargin = (int) getResources().getDimension(R.dimen.toolbar_size);
                break;
        }
        mPopup = popup;
        addView(popup, params);
        setVisibility(VISIBLE);
        log.debug("popup shown: " + popup.getId());
        if (mOnShowingPopupListener != null) {
            mOnShowingPopupListener.onShowingPopup(popup);
        }
    }

    /**
     * Removes the popup shown, if any.
     */
    public void hide() {
        // With no popup shown, there is nothing to remove and the hiding listener is not called.
        if (mPopup == null) {
            return;
        }
        Popup popup = mPopup;
        // mPopup is cleared before the view is removed and the listener runs, so a listener that
        // calls getPopup sees no popup and a nested hide returns at once instead of removing the
        // same view twice.
        mPopup = null;
        removeView(popup);
        log.debug("popup hidden: " + popup.getId());
        if (mOnHidingPopupListener != null) {
            mOnHidingPopupListener.onHidingPopup(popup);
        }
    }
}
