package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

/**
 * A class used to hide or show on the bottom of the page the advertisement banner. Banner can be shown by clicking on it.
 */

public class ViewerFooterExpandableBannerView extends RelativeLayout {

	/** General application logger */
	private final static Logger log = LoggerFactory.getLogger(ViewerFooterExpandableBannerView.class); // logger generico associato alla classe	

	private BannerView bannerView;					/** The view that contains the banner. */
	private View clickView;							/** The view that manages the click */
	private RelativeLayout mainContainer;			/** The main view that contains all subviews */
	private LayoutParams bannerViewParams;			/** Banner params. */
	private LayoutParams clickViewParams;			/** Layout params for click view */
	private int bannerHeight = -1;					/** Height of banner. */
	private int bannerWidth = -1;					/** Width of banner. */
	private int windowWidth = -1;					/** Width of display window. */
	private boolean isPiedoneShown = false;			/** Boolean used to know if banner is hidden or not. */
	private int bottomBarFromY;						/** Start Y value of the banner animation. */
	private int bottomBarToY;						/** End Y value of the banner animation. */
	private boolean enableClick = true;				/** Enable click to show advertise page. */
	private IAction mBannerAction = null;			/** Object that describes the action performed on banner click. */

	/**
	 * Instantiates a new viewer footer expandable banner view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public ViewerFooterExpandableBannerView(Context context, AttributeSet attrs) {		
		super(context, attrs);
		init(context);
	}
	
	public ViewerFooterExpandableBannerView(Context context) { 
		super(context); 
		init(context); 
	}
	
	public ViewerFooterExpandableBannerView(Context context, AttributeSet attrs, int defStyle) { 
	    super(context, attrs, defStyle);
	    init(context); 
	}
		
	// Initialisation of the view
	private void init(final Context context) {
		inflate(context, R.layout.view_banner_footer_expandable, this);
				
		// get main container
		mainContainer = (RelativeLayout)findViewById(R.id.main_container);
		// initialise click view params
		clickViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bannerView = (BannerView) findViewById(R.id.banner_footer_expandable);
		// Drawing cache must be on because changeColorListener reads touched pixels from
		// getDrawingCache() to tell transparent areas from the image.
		bannerView.setDrawingCacheEnabled(true);
		bannerView.setOnTouchListener(changeColorListener);
		// set scale type on banner view
		bannerView.setScaleType(ImageView.ScaleType.FIT_START);
		bannerViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 		
		bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		ViewTreeObserver vto = bannerView.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    /**
		     * on global layout. When the layout is ready, start the banner
		     */
		    public void onGlobalLayout() {
		    	// The listener removes itself so startBanner runs once, after the first layout
		    	// pass, when the measured height is known. Without removal it would rerun on every
		    	// layout change.
		    	bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	log.debug("onGlobaLayout()");
		    	startBanner();
		    }
		 });
		
		enableClick = bannerView.getEnabledClickable();
		mBannerAction = bannerView.getmBannerAction();
		clickView = new View(context);
		mainContainer.addView(clickView, clickViewParams);
		clickView.setBackgroundColor(getResources().getColor(R.color.translucent_black_20));
		clickView.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(final View v) {
				// if click is enabled and the action is a web page, show it
	    	    log.debug("onClick() - clickEnabled " + enableClick);
				// Only a WEBPAGE action opens anything; other action types, a disabled click or a
				// missing action do nothing.
				if(mBannerAction != null && enableClick) {
					log.debug("bannerAction is not null");
					
					if(mBannerAction.getType().equals("WEBPAGE")){												
						String url = (String) mBannerAction.getDefinition().get("URL");
						log.debug("showing advertise page: " + url);
						Intent i = new Intent(context, VPWebViewActivity.class);
						i.putExtra("url", url);
						context.startActivity(i);
					}
				}	
			}
		});			

		// start banner
		startBanner();
	}	
	
	/**
	 * Toogle main container between clickable or non clickable
	 */
	private void toogleMainContainer() {
		log.debug("toogleMainContainer - isPiedoneShown: " + isPiedoneShown);
		// While the banner is shown, a tap anywhere on the container hides it. When hidden, the
		// container is made non-clickable so it does not take taps meant for views beneath.
		if(isPiedoneShown) {
			mainContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideBanner();								
				}
			});	
			mainContainer.setClickable(true);
		} else {
			mainContainer.setOnClickListener(null);
			mainContainer.setClickable(false);
		}
	}
	
	public boolean hasBanner() {
		return bannerView.hasBanner();
	}
	
	/** the change color listener */
	private final OnTouchListener changeColorListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean res = true;
			
			// A touch outside the bitmap makes getPixel throw; the exception is swallowed and
			// pixel stays 0, so that touch is handled like a transparent one.
			Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
			int pixel = 0;
			try {
				pixel=bmp.getPixel((int) event.getX(), (int) event.getY());
			} catch(Exception e){
				
			}
			// A pixel value of 0 is fully transparent. Returning false leaves the touch unconsumed
			// so it reaches views beneath the banner's transparent parts.
			if(pixel == 0){
				// transparent pixel: the touch is not consumed
				bannerView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				bannerView.setClickable(false);
				res = false;
			}else{
				switch(event.getAction())
		        {
		          case MotionEvent.ACTION_DOWN:
		        	  log.debug("Action Down");
		        	  // Toggling happens on ACTION_DOWN, not ACTION_UP; the other actions are only
		        	  // logged.
		        	  toggleFooterExpandableAnimated();
		        	  break;
		          case MotionEvent.ACTION_UP:
		        	  log.debug("Action Up");
		        	  break;
		          
		          case MotionEvent.ACTION_SCROLL:
		        	  log.debug("Action Scroll");
		        	  break;
		          case MotionEvent.ACTION_OUTSIDE:
		        	  log.debug("Action Outside");
		        	  break;
		          case MotionEvent.ACTION_CANCEL:
		        	  log.debug("Action Cancel");
		        	  break;
		          case MotionEvent.ACTION_MOVE:
		        	  log.debug("Action Move");
		        	  break;
		        }
			}
			return  res;
		}
	};
	
	/**
	 * Sets the margin footer expandable.
	 * 
	 * @param height
	 *            the new margin footer expandable
	 */
	private void setMarginFooterExpandable(final int height) {
		// A height of 0 means fully shown: the bitmap is measured and the click overlay is placed.
		// Any other value is used as the bottom margin and the overlay is removed.
		switch(height) {
		case 0:
			log.debug("case 0");
			bannerViewParams.setMargins(0, 0, 0, height);		
			bannerView.setLayoutParams(bannerViewParams);
			// get size of image 
			bannerView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);		
			bannerWidth = bannerView.getBitmapWidth();
			bannerHeight = bannerView.getBitmapHeight();
			// place click view in the front to manage click
			clickViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			clickViewParams.addRule(RelativeLayout.ALIGN_RIGHT,R.id.banner_footer_expandable);
			clickViewParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.banner_footer_expandable);
			clickViewParams.addRule(RelativeLayout.ALIGN_TOP,R.id.banner_footer_expandable);
			clickViewParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.banner_footer_expandable);
			
			WindowManager wm  = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();			
			Point size = new Point();
			display.getSize(size);
			windowWidth = size.x;
			// The overlay spans the banner but starts 25% down, so it covers only the lower 75%.
			// For a 200 px banner the top margin is 50 and the overlay is 150 px tall.
			clickViewParams.setMargins(0, (bannerHeight*25)/100, 0, 0);		
			clickView.setLayoutParams(clickViewParams);
			clickView.setVisibility(View.VISIBLE);
			break;
		default:
			clickView.setVisibility(View.GONE);
			bannerViewParams.setMargins(0, 0, 0, height);		
			bannerView.setLayoutParams(bannerViewParams);
		}
	}
	
	/**
	 * Gets the footer expandable height to hide.
	 * 
	 * @return the footer expandable height to hide
	 */
	private int getFooterExpandableHeightToHide() {
		// Hidden offset is minus 75% of the measured height, truncated before negation. 200 gives
		// -150, and 199 gives -149.
		return -((bannerView.getMeasuredHeight()*75)/100);
	}
	
	/**
	 * Hide banner.
	 */
	private void hideBanner() {
		// Posted to run after the current message; isPiedoneShown changes only when this runnable
		// executes, not when hideBanner returns.
		post(new Runnable() {
			@Override
			public void run() {				
				log.debug("hideBanner - getFooterExpandableHeightToHide(): " + getFooterExpandableHeightToHide());
				setMarginFooterExpandable(getFooterExpandableHeightToHide());
				
				// For a 200 px banner, hiding and showing both animate from 150
				// to 0.
				bottomBarFromY = -getFooterExpandableHeightToHide();				
				bottomBarToY = 0;				
				
				log.debug("HIDE - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);
				animationBanner(bottomBarFromY, bottomBarToY);
				
				// update boolean value
				isPiedoneShown = false;
				toogleMainContainer();
			}
		});
	}
	
	/**
	 * Show banner.
	 */
	private void showBanner() {
		
		post(new Runnable() {
			@Override
			public void run() {				
				setMarginFooterExpandable(0);
				
				bottomBarFromY = -getFooterExpandableHeightToHide();
				log.debug("showBanner - getFooterExpandableHeightToHide(): " + getFooterExpandableHeightToHide());
				bottomBarToY = 0;
				log.debug("SHOW - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);
				animationBanner(bottomBarFromY, bottomBarToY);
				isPiedoneShown = true;
				toogleMainContainer();
			}
		});
	}	
	
	/**
	 * Start banner. If duration is -1, banner is shown, if duration is 0 banner is hidden, otherwise banner is shown for a given time.
	 */
	public void startBanner() {
		// Duration values: -1 shows with no timer, 0 applies the hidden margin with no animation,
		// any other value is seconds before hiding. For example, 5 posts the hide 5000 ms later.
		switch(bannerView.getmBannerDuration()) {
		// if duration is -1, banner is shown
		case -1:
			showBanner();  
			break;
		// if duration is 0, banner is hidden
		case 0:
			setMarginFooterExpandable(getFooterExpandableHeightToHide());
			break;
		// otherwise banner is shown for a given time.
		default:
			showBanner();  
			postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	if (isPiedoneShown) {
	                		hideBanner();
	                	}
	                }
	            }, (bannerView.getmBannerDuration() * 1000));
			break;	
		}	
	}
	
	/**
	 * Animation bottom bar.
	 * 
	 * @param bottomBarFromY
	 *            the bottom bar from y
	 * @param bottomBarToY
	 *            the bottom bar to y
	 */
	private void animationBanner(int bottomBarFromY, final int bottomBarToY) {
		TranslateAnimation toolbarBottomAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
				TranslateAnimation.ABSOLUTE, 0,
				TranslateAnimation.ABSOLUTE, bottomBarFromY,
				TranslateAnimation.ABSOLUTE, bottomBarToY);
		toolbarBottomAnimation.setFillAfter(true);
		toolbarBottomAnimation.setDuration(300);
		toolbarBottomAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
				bannerView.clearAnimation();				
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}			
			@Override
			public void onAnimationEnd(Animation animation) {		
				// Clearing the animation at the end drops the fillAfter transform, so the view
				// rests where its margins put it.
				bannerView.clearAnimation();				
			}
		});
		bannerView.startAnimation(toolbarBottomAnimation);
	}	
	
	/**
	 * Toggle footer expandable animated.
	 */
	protected void toggleFooterExpandableAnimated() {
	    log.debug("toggleFooterExpandableAnimated");
	    if(isPiedoneShown) {				    	
            hideBanner();
        } else {
        	showBanner();
        }		
	}
	
	/**
	 * on configuration changed
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {		
		log.debug("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Reapplies the current state so margins and offsets are recomputed for the new
		// configuration's sizes.
		if(isPiedoneShown) {
			showBanner();
		} else {
			hideBanner();
		}
	}	
}
