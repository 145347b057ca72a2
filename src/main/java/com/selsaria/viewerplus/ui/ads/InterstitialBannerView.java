package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;

/**
 * Full-screen interstitial banner shown by the reader every few page swipes: the INTERSTITIAL
 * banner of the current banner set, centred on a dimmed backdrop, with a close button. Taps on the
 * close button or the backdrop go to the listeners the owner sets. When the banner's duration
 * runs out, the close listener is called as if the button were tapped.
 * <p>
 * The banner is loaded while this view is built, so {@link #hasBanner()} is known at once; it is
 * false while the banner image is not yet on the device. The host context must be a
 * VPLifeCycleInterface, as for every BannerView.
 */
public class InterstitialBannerView extends FrameLayout {

    private static final Logger log = LoggerFactory.getLogger(InterstitialBannerView.class);

    private static final int BACKDROP_COLOR = Color.argb(0xB3, 0, 0, 0);
    private static final int FADE_IN_MILLIS = 300;

    private final View mTransparentView;
    private final BannerView mBannerView;
    private final ImageButton mCloseButton;

    public InterstitialBannerView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTransparentView = new View(context);
        mTransparentView.setBackgroundColor(BACKDROP_COLOR);
        mTransparentView.setClickable(true);
        addView(mTransparentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout bannerFrame = new FrameLayout(context);
        addView(bannerFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // BannerView is otherwise built from layout attributes; here the position is set in code
        // and the banner requested again. The view hides itself when its duration ends, which
        // closes the interstitial.
        mBannerView = new BannerView(context, null) {
            @Override
            protected void onVisibilityChanged(View changedView, int visibility) {
                super.onVisibilityChanged(changedView, visibility);
                if (changedView == this && visibility == View.GONE && hasBanner() && mCloseButton != null
                        && InterstitialBannerView.this.getParent() != null) {
                    log.debug("interstitial banner expired");
                    mCloseButton.performClick();
                }
            }
        };
        mBannerView.setAdjustViewBounds(true);
        mBannerView.setmBannerPosition(BannerPosition.INTERSTITIAL);
        bannerFrame.addView(mBannerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mCloseButton = new ImageButton(context);
        mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mCloseButton.setBackgroundColor(Color.TRANSPARENT);
        bannerFrame.addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));

        mBannerView.requestBanner();
        log.debug("interstitial hasBanner: " + mBannerView.hasBanner());

        setVisibility(View.GONE);
    }

    /**
     * @return whether an interstitial banner could be loaded
     */
    public boolean hasBanner() {
        return mBannerView.hasBanner();
    }

    public void setCloseClickListener(OnClickListener listener) {
        mCloseButton.setOnClickListener(listener);
    }

    public void setTransparentViewClickListener(OnClickListener listener) {
        mTransparentView.setOnClickListener(listener);
    }

    /**
     * Fades the interstitial in.
     */
    public void showSquaredBanner() {
        setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_IN_MILLIS);
        startAnimation(fadeIn);
    }
}
