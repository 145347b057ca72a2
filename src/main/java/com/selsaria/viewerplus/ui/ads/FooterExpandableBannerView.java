/*
 * Shows a banner image pinned to the bottom of the layout that can slide down until only a handle,
 * the maniglia drawn at its top, stays visible. Each time the BannerView reports a new banner, its
 * drawing cache is scanned to find the handle's rectangle. Then either the timed start logic runs
 * or, after a configuration change, the previous shown or hidden state is restored. Hiding gives
 * the banner a negative bottom margin and animates the move, while showing resets the margin. Taps
 * on the handle toggle the state, and while expanded, taps on see-through pixels or on the main
 * container collapse it.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

@SuppressWarnings("unused")
public class FooterExpandableBannerView extends RelativeLayout {

	private static final Logger log = LoggerFactory.getLogger(FooterExpandableBannerView.class);

	private RelativeLayout mainContainer;
	private BannerView bannerView;
	/**
	 * A single params object reused by every margin change; it keeps the banner aligned to the
	 * parent's bottom, so a negative bottom margin pushes the banner below that edge.
	 */
	private LayoutParams bannerViewParams;
	private LayoutParams clickViewParams;
	/**
	 * Fed only touches that land on opaque handle pixels; a single tap toggles the banner.
	 */
	private GestureDetector manigliaGestureDetector;
	/**
	 * Fed touches on see-through banner pixels and, while expanded, on the main container; a
	 * single tap collapses an expanded banner.
	 */
	private GestureDetector outGestureDetector;
	/**
	 * True while expanded; showBanner and hideBanner set it at their end whether or not an
	 * animation ran.
	 */
	private boolean mShowed = false;
	/**
	 * Handle bounds in banner pixels; null until located and cleared again for each new banner,
	 * which makes hideBanner retry the search.
	 */
	private Rect manigliaRect = null;
	/**
	 * Cleared only once a located handle lets the state be restored; if no handle is found it
	 * stays set.
	 */
	private boolean mConfigurationChanged = false;

	public FooterExpandableBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FooterExpandableBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FooterExpandableBannerView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflates the layout, wires the banner callback and both gesture paths, then runs startBanner
	 * once. No handle is located yet at that point, so showBanner only resets the margin and
	 * hideBanner falls back to the banner-set callback.
	 */
	private void init(Context context) {
		log.info("init");
		inflate(context, R.layout.view_banner_footer_expandable, this);

		mainContainer = (RelativeLayout) findViewById(R.id.main_container);
		bannerView = (BannerView) findViewById(R.id.banner_footer_expandable);
		// The drawing cache is the pixel source for locating the handle and for the banner height
		// used in the hide and show offsets.
		bannerView.setDrawingCacheEnabled(true);
		bannerView.setScaleType(ImageView.ScaleType.FIT_START);

		bannerViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		bannerView.setOnTouchListener(changeColorListener);

		bannerView.setListener(new BannerView.OnBannerSetListener() {
			@Override
			public void onBannerSettedListener() {
				log.info("BannerSettedListener");
				// A new image invalidates the old handle bounds and the cached pixels.
				manigliaRect = null;
				bannerView.destroyDrawingCache();
				// Posted so the scan runs after the view has been laid out and can produce a
				// drawing cache.
				post(new Runnable() {

					@Override
					public void run() {
						if (bannerView.getDrawingCache() != null) {
							log.debug("onGlobalLayout - drawingCache not is null");
							Bitmap bannerBmp = Bitmap.createBitmap(bannerView.getDrawingCache(true));
							locateManiglia(bannerBmp);
							// The rect stays null only when the banner has no bitmap, and then the
							// shown or hidden state is left as it is.
							if (manigliaRect != null) {
								if (mConfigurationChanged) {
									if (mShowed) {
										showBanner();
									} else {
										hideBanner();
									}
									mConfigurationChanged = false;
								} else {
									startBanner();
								}
							}
						} else
							log.debug("drawing cache is null - Bitmap : " + bannerView.getBitmap() + " - visibility : " + bannerView.getVisibility()
									+ "|" + getVisibility());
					}
				});

			}
		});

		manigliaGestureDetector = new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Handle taps switch between expanded and collapsed.
				onManigliaClicked();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});

		outGestureDetector = new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				log.debug("onDown");
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				log.debug("onSingleTapUp");
				// Outside taps act only on an expanded banner; on a collapsed one they are
				// reported as not handled.
				if (mShowed) {
					hideBanner();
					return true;
				}
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				log.debug("onScroll");
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				log.debug("onLongPress");
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				log.debug("onFling");
				return false;
			}
		});

		mainContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				log.debug("mainContainer onTouch");
				// While expanded the container consumes every touch it receives, and a tap on it
				// collapses the banner.
				if (mShowed) {
					outGestureDetector.onTouchEvent(event);
					return true;
				}
				return false;
			}
		});

		startBanner();
	}

	private void startBanner() {
		log.info("startBanner - duration: " + bannerView.getmBannerDuration());
		// Duration is in seconds. -1 keeps the banner shown once a bitmap exists, 0 hides it, and
		// 5 hides it after 5000 ms. The countdown of the banner before is cancelled.
		removeCallbacks(mHideRunnable);
		switch (bannerView.getmBannerDuration()) {
		case -1: // banner fisso
			if (bannerView.getBitmap() != null)
				showBanner();
			break;
		case 0: // nascondo il banner
			hideBanner();
			break;
		default: // banner con durata determinata
			showBanner();
			if (mShowed)
				postDelayed(mHideRunnable, bannerView.getmBannerDuration() * 1000);
		}
	}

	/**
	 * Posted by startBanner for a banner with a positive duration, and cancelled whenever
	 * startBanner runs again.
	 */
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideBanner();
		}
	};

	// Scans row 1 for the handle's left and right edges, then the column right of it for the handle's bottom.
	private void locateManiglia(Bitmap bannerBmp) {
		log.debug("Bitmap size: (%s,%s)", bannerBmp.getWidth(), bannerBmp.getHeight());

		// Without a bitmap there is nothing to scan, so the handle is reset to null.
		if (bannerView.getBitmap() != null) {

			Point manigliaTopLeft;
			Point manigliaBottomRight;
			int x = 0;
			int y = 1;
			// Pixels that are fully transparent or exactly the translucent_black_20 colour count
			// as background; the first other pixel from the left on row 1 is the left edge. If row
			// 1 has none, x ends equal to the width.
			for (x = 0; x < bannerBmp.getWidth(); x++) {
				int color = bannerBmp.getPixel(x, y);
				if (color != 0 && (color != getResources().getColor(R.color.translucent_black_20)))
					break;
			}
			manigliaTopLeft = new Point(x, y);

			// The same test run from the right gives the right edge, stopping before it reaches
			// the left edge.
			for (x = bannerBmp.getWidth() - 1; x > manigliaTopLeft.x; x--) {
				int color = bannerBmp.getPixel(x, y);
				if (color != 0 && (color != getResources().getColor(R.color.translucent_black_20)))
					break;
			}

			// The column just right of the maniglia's right edge stays background until the banner
			// body starts, so the first opaque row there is the maniglia's bottom. With an opaque
			// run at x 120 to 180 on row 1 and the body starting at row 24, the rect becomes (120,
			// 1, 180, 24). A maniglia that reaches the right edge is measured on the column left
			// of it, and a row 1 with no maniglia on the last column.
			int bottomScanX = x + 1 < bannerBmp.getWidth() ? x + 1 : Math.max(manigliaTopLeft.x - 1, 0);
			for (y = 1; y < bannerBmp.getHeight(); y++) {
				int color = bannerBmp.getPixel(bottomScanX, y);
				if (color != 0 && (color != getResources().getColor(R.color.translucent_black_20)))
					break;
			}
			manigliaBottomRight = new Point(x, y);

			manigliaRect = new Rect();
			manigliaRect.set(manigliaTopLeft.x, manigliaTopLeft.y, manigliaBottomRight.x, manigliaBottomRight.y);

			log.info("maniglia located at " + manigliaRect);
		} else
			manigliaRect = null;
	}

	private boolean isInManiglia(int x, int y) {
		return manigliaRect.contains(x, y);
	}

	protected void onManigliaClicked() {
		log.info("Maniglia clicked!!!");
		toggleFooterExpandableAnimated();
	}

	public boolean hasBanner() {
		return bannerView.hasBanner();
	}

	/**
	 * Collapses by moving the banner down by its height minus the handle's bottom, so the rows
	 * above that bottom stay on screen. With a cache 200 px high and a handle bottom of 24, the
	 * bottom margin becomes -176 and the translation runs from -176 to 0. Without a handle it
	 * reruns the banner-set callback, which posts a new scan.
	 */
	private void hideBanner() {

		if (manigliaRect != null) {

			log.debug("hideBanner - bannerHeight:%s - manigliaHeight:%s", bannerView.getDrawingCache().getHeight(), manigliaRect.bottom);
			animationBanner(-(bannerView.getDrawingCache().getHeight() - manigliaRect.bottom), 0);
			setMarginFooterExpandable(-(bannerView.getDrawingCache(true).getHeight() - manigliaRect.bottom));
		} else {
			log.info("maniglia not located!");
			bannerView.getListener().onBannerSettedListener();
		}

		mShowed = false;
	}

	/**
	 * Expands by clearing the bottom margin. With a located handle it also animates a Y
	 * translation from 0 to minus the hidden height, -176 px for the example in hideBanner.
	 * Without a handle only the margin is reset.
	 */
	private void showBanner() {

		if (manigliaRect != null) {
			log.debug("showBanner - bannerHeight:%s - manigliaHeight:%s", bannerView.getDrawingCache().getHeight(), manigliaRect.bottom);
			animationBanner(0, -(bannerView.getDrawingCache().getHeight() - manigliaRect.bottom));
			setMarginFooterExpandable(0);
		} else {
			setMarginFooterExpandable(0);
		}
		mShowed = true;
	}

	/**
	 * Zero means fully shown: margins are cleared and the banner is remeasured with unspecified
	 * specs. Any other value becomes the bottom margin, and callers pass a negative one to push
	 * the banner below the parent's bottom.
	 */
	private void setMarginFooterExpandable(int heigthToHide) {

		switch (heigthToHide) {
		case 0: {
			log.debug("case 0");
			bannerViewParams.setMargins(0, 0, 0, 0);
			bannerView.setLayoutParams(bannerViewParams);
			bannerView.measure(0, 0);
			int bitmapW = bannerView.getBitmapWidth();
			int bitmapH = bannerView.getBitmapHeight();
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			break;
		}

		default:
			bannerViewParams.setMargins(0, 0, 0, heigthToHide);
			bannerView.setLayoutParams(bannerViewParams);

			break;
		}
	}

	/**
	 * Translates on Y only, by absolute pixels, over 1000 ms; fillAfter is set, and clearAnimation
	 * runs from both the start and the end callbacks.
	 */
	private void animationBanner(int bottomBarFromY, int bottomBarToY) {

		TranslateAnimation toolbarBottomAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottomBarFromY,
				Animation.ABSOLUTE, bottomBarToY);
		toolbarBottomAnimation.setFillAfter(true);
		toolbarBottomAnimation.setDuration(1000);
		toolbarBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				bannerView.clearAnimation();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				bannerView.clearAnimation();
			}
		});
		bannerView.startAnimation(toolbarBottomAnimation);
	}

	/**
	 * Chooses the direction from mShowed, which both branches update.
	 */
	protected void toggleFooterExpandableAnimated() {
		log.debug("toggleFooterExpandableAnimated");
		if (mShowed)
			hideBanner();
		else
			showBanner();
	}

	/**
	 * Handles every touch on the banner itself and uses its drawing-cache pixels to decide where
	 * the touch went. The handle is located here if the banner-set path has not done so yet.
	 */
	private OnTouchListener changeColorListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
			if (manigliaRect == null)
				locateManiglia(b);
			log.info("onTouch (%s,%s)", event.getX(), event.getY());
			int x = (int) event.getX();
			int y = (int) event.getY();
			int color = x >= 0 && y >= 0 && x < b.getWidth() && y < b.getHeight() ? b.getPixel(x, y) : 0;
			// Touches on see-through pixels, or outside the view once a finger has moved off it, are
			// consumed and sent to the outside detector, so a tap there collapses an expanded banner.
			if (color == 0 || color == getResources().getColor(R.color.translucent_black_20)) {
				outGestureDetector.onTouchEvent(event);
				return true;
			}
			// Opaque pixels outside the handle return false, leaving the touch unconsumed by this
			// listener.
			if (manigliaRect.contains(x, y))
				manigliaGestureDetector.onTouchEvent(event);
			else
				return false;

			return true;
		}
	};

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		log.debug("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Marks that the next banner-set callback should restore the shown or hidden state
		// rather than call startBanner.
		mConfigurationChanged = true;
	}
}
