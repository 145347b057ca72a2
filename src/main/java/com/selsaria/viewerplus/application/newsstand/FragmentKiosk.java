/*
 * Builds a kiosk screen: a carousel of kiosk issues sits as the header above a grid of issue
 * tiles, and an optional category selector sits as a secondary header. The selector is a
 * horizontal bar on tablets and a spinner on phones. initLayout loads issues, category keys and
 * categorized items from the catalog manager, then wires the adapters. onRefreshCatalogComplete
 * either builds the layout for the first time or swaps in fresh adapters while keeping the
 * selected category. Download, readable and purchase callbacks from the base class walk the grid's
 * attached children and refresh the tiles whose item id matches the event.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.grid.IssueGridAdapter;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.tablet.CategoryBarAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;
import com.selsaria.viewerplus.ui.carousel.VPCarousel;
import com.selsaria.viewerplus.ui.carousel.VPCarouselAdapter;
import com.selsaria.viewerplus.ui.carousel.VPCarouselItemView;

import java.util.ArrayList;
import java.util.List;

public class FragmentKiosk extends VPBaseNewsstandFragment {
	
	/**
	 * Static so the inner carousel classes can log through FragmentKiosk.log as well.
	 */
	private static Logger log = LoggerFactory.getLogger(FragmentKiosk.class);
	
	/**
	 * Stays null until initLayout finds a non-empty app id and a non-null kiosk item map;
	 * onRefreshCatalogComplete uses that null as its signal that the layout was never built.
	 */
	private VPHeaderAbsView gridIssues;

	private VPCarousel carousel;
	private View carouselView;
	/**
	 * Replaced on every catalog refresh; the same instance is also registered as the carousel's
	 * page change listener, so it drives the blurred background and the name and label texts.
	 */
	private VPCarouselIssuesAdapter adapter;
	private TextView carouselMagazineName;
	private TextView carouselMagazineLabel;
	
	/**
	 * Read from the R.bool.isTablet resource; it selects the category bar (true) or the spinner
	 * (false).
	 */
	protected Boolean isTablet;

	/**
	 * Created in code rather than inflated; the tiles it holds are the AbstractIssueView children
	 * that the download callbacks scan, and only children currently attached are visited.
	 */
	private GridView mGridView;

	/**
	 * Phone-only selector; null on tablets or when there is at most one category key.
	 */
	private Spinner mCategorySpinner;
	/**
	 * Index of the selected category, written by the bar and spinner listeners; after a catalog
	 * refresh it restores the selection and picks which categorized list the grid shows.
	 */
	private int mCurrentTab = 0;
	/**
	 * Tablet-only selector, 56dp high; null on phones or when there is at most one category key.
	 */
	private HorizontalListView mCategoryBar;

	/**
	 * Matches by compareTo rather than ==, so value equality of the Long ids decides: issueId 42
	 * matches a tile whose item id is a different Long object holding 42.
	 */
	protected void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
		super.onIssueDownloadPaused(appId, issueId, downloadingPreview);
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			View vv = mGridView.getChildAt(i);
			if (vv instanceof AbstractIssueView) {
				AbstractIssueView v = ((AbstractIssueView) vv);
				if (v.getItem().getId().compareTo(issueId) == 0) {
					v.refreshDrawableState();
					v.refreshItemState();
				}
			}
		}
	}

	/**
	 * Refreshes the matching tile's state first, then pushes the percentage onto it.
	 */
	protected void onIssueDownloadProgressChange(int progress, String appId, Long issueId, boolean downloadingPreview) {
		super.onIssueDownloadProgressChange(progress, appId, issueId, downloadingPreview);
		log.debug("DownloadProgress received: " + issueId + " - " + progress + "%");
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			View vv = mGridView.getChildAt(i);
			if (vv instanceof AbstractIssueView) {
				AbstractIssueView v = ((AbstractIssueView) vv);
				if (v.getItem().getId().compareTo(issueId) == 0) {
					v.refreshItemState();
					v.setProgress(progress);
				}
			}
		}
	}

	/**
	 * Preview downloads give feedback through the wait dialog instead of tile updates; that dialog
	 * is dismissed later in onIssueDownloadResultChange or after the preview reader starts.
	 */
	protected void onIssueDownloadStart(String appId, Long issueId, boolean downloadingPreview) {
		super.onIssueDownloadStart(appId, issueId, downloadingPreview);
		if (downloadingPreview) {
			showWaitDialog();
		} else {
			for (int i = 0; i < mGridView.getChildCount(); i++) {
				View vv = mGridView.getChildAt(i);
				if (vv instanceof AbstractIssueView) {
					AbstractIssueView v = ((AbstractIssueView) vv);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
						v.refreshDrawableState();
					}
				}
			}
		}
	}

	/**
	 * Whatever branch runs, the result is always handed to the hosting activity, which must be a
	 * VPBaseNewsstandActivity for the cast to succeed.
	 */
	@Override
	protected void onIssueDownloadResultChange(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result,
			boolean downloadingPreview) {
		if (downloadingPreview) {
			dismissWaitDialog();
		} else {
			for (int i = 0; i < mGridView.getChildCount(); i++) {
				View vv = mGridView.getChildAt(i);
				if (vv instanceof AbstractIssueView) {
					AbstractIssueView v = ((AbstractIssueView) vv);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
						v.refreshDrawableState();
					}
				}
			}
		}
		((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(result);
	}

	/**
	 * A completed preview opens the reader straight away; a completed full download only redraws
	 * the matching grid tile.
	 */
	@Override
	protected void onIssueReadable(final String appId, Long issueId, boolean preview) {
		super.onIssueReadable(appId, issueId, preview);
		if (preview) { // readable after preview download complete
			// start preview reader activity
			ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId, true);
			VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {
				@Override
				public void onFetchComplete(IIssue issue) {
					VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
					Intent i = new Intent(getActivity(), VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
					// Each reader feature flag is the AND of a global configuration switch and its
					// viewer.standardMode key: with isBookmarkEnabled true but the enableBookmark
					// key false, the reader gets bookmarkEnabled=false.
					i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
					i.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
					i.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
					i.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
					i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
					i.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
					i.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
					i.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
					i.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
					i.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
					i.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
					i.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
					// Unlike the other flags, the back button depends only on its standardMode
					// key.
					i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
					// The issue id comes from the fetched issue's catalog item rather than from
					// the callback's issueId argument.
					i.putExtra("issueId", issue.getCatalogItem().getId());
					i.putExtra("appId", appId);
					i.putExtra("readerPreview", true);
					startActivity(i);
					// The wait dialog opened in onIssueDownloadStart for the preview closes only
					// once the reader activity has been launched.
					dismissWaitDialog();
					
				}
			});
		} else { // simply update grid view
			for (int i = 0; i < mGridView.getChildCount(); i++) {
				View vv = mGridView.getChildAt(i);
				if (vv instanceof AbstractIssueView) {
					AbstractIssueView v = ((AbstractIssueView) vv);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshDrawableState();
					}
				}
			}
		}
	}

	/**
	 * A purchase arrives as a SKU with no issue id, so every attached tile is refreshed instead of
	 * a single match.
	 */
	@Override
	protected void onIssuePurchased(String purchasedSku) {
		super.onIssuePurchased(purchasedSku);
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			View vv = mGridView.getChildAt(i);
			if (vv instanceof AbstractIssueView) {
				AbstractIssueView v = ((AbstractIssueView) vv);
				v.refreshDrawableState();
				v.refreshItemState();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.verb("onCreateView");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View mainView = inflater.inflate(R.layout.fragment_kiosk_new, container, false);
		initLayout(mainView, inflater);
		return mainView;
	}
	
	/**
	 * Initializes FragmentKiosk layout
	 * 
	 * @param mainView the subject to layout initialization
	 * @param layoutInflater inflater used for the carousel header
	 */
	private void initLayout(View mainView, LayoutInflater layoutInflater) {
		
		// Holds 10dp converted to pixels, used for grid spacing and padding alike.
		int mPadding;
				
		// background
		blurBg = (ImageView) mainView.findViewById(R.id.blur_bg);
		
		// carousel
		carouselView = layoutInflater.inflate(R.layout.view_carousel_layout, null, false);
		// The carousel views are inflated with no parent; they reach the screen only later, when
		// carouselView is added as the header of gridIssues.
		carousel = (VPCarousel) carouselView.findViewById(R.id.carousel);
		carouselMagazineName = (TextView) carouselView.findViewById(R.id.carousel_magazine_name);
		carouselMagazineLabel = (TextView) carouselView.findViewById(R.id.carousel_issue_label);
		
		// issues grid and category bar
		String appId = VPApplication.getInstance().getVPConfiguration().getAppId(); 
		// With no app id or no kiosk items nothing below is built, and gridIssues, mGridView and
		// the carousel adapter stay null.
		if (appId != null && appId.length() > 0) {
			mItemsMap = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskIssues(appId);
			log.debug("items: " + mItemsMap);
			if (mItemsMap != null) {
				
				gridIssues = (VPHeaderAbsView) mainView.findViewById(R.id.kiosk_grid);
				// The map's values are copied into a list that feeds both the carousel and the
				// grid's first adapter, which shows all issues.
				List<ICatalogSectionItem> issues = new ArrayList<ICatalogSectionItem>(mItemsMap.values());
				
				adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, issues);
				
				mCatalogKeysList = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCatalogCategoriesKeys();
				log.debug("Kiosk category tree size: %s", mCatalogKeysList.size());
				
				mGridView = new GridView(getActivity());
				
				// The column count comes from per-orientation integer resources;
				// onConfigurationChanged applies the same rule again after rotation.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
				} else {
					mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
				}
				mPadding = VPUtilities.dpToPx(getActivity(), 10);
				mGridView.setHorizontalSpacing(mPadding);
				mGridView.setVerticalSpacing(mPadding);
				mGridView.setPadding(mPadding, mPadding, mPadding, mPadding);
				
				// gridIssues wraps the grid so the carousel can scroll as a header above the
				// tiles.
				gridIssues.setAdapterView(mGridView);
				gridIssues.addHeaderView(carouselView);
				isTablet = getResources().getBoolean(R.bool.isTablet);
				
				// Categorized items are loaded whenever at least one key exists, but a selector is
				// added only when there are two or more keys to choose between.
				if (mCatalogKeysList.size() > 0) {
					
					mCategorizedItems = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCategorizedItems();
					
					if(isTablet){
						
						if (mCatalogKeysList.size() > 1) {
							mCategoryBar = new HorizontalListView(getActivity(), null);
							mCategoryBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
									VPUtilities.dpToPx(getActivity(), 56)));
							// Each category item takes the bar's full 56dp height.
							mCategoryBar.setForceChildreHeightToFillParent(true);
							mCategoryBar.setBackgroundResource(R.drawable.ab_stacked_solid_corporate);
							mCategoryBar.setAllowItemSelection(true);
							mCategoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
									// Selecting a category replaces the grid adapter with that
									// category's items, keyed by the same index as
									// mCatalogKeysList.
									mCurrentTab = position;
									FragmentKiosk.log.debug("mCurrentTab: " + mCurrentTab);
									// The id of a freshly created TextView is View.NO_ID, since no
									// id was ever set; that is the value passed as the adapter's
									// second argument.
									IssueGridAdapter adapter = new IssueGridAdapter(getActivity(), (new TextView(getActivity())).getId(),
										(mCategorizedItems.get(position) != null) ? mCategorizedItems.get(position) : new ArrayList<ICatalogSectionItem>());
									gridIssues.setAdapter(adapter);
								}
	
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
									;
								}
							});
							mCategoryBar.setAdapter(new CategoryBarAdapter(mCatalogKeysList));
							mCategoryBar.setSelection(mCurrentTab);
							log.debug("mCategoryBar.setSelection(" + mCurrentTab + ")");
							// The bar becomes a secondary header, placed after the carousel
							// header.
							gridIssues.addSecondaryHeaderView(mCategoryBar);
						}
						
					} else {

						if (mCatalogKeysList.size() > 1) {
							// The spinner is wrapped in a LinearLayout so the background drawable
							// spans the full width behind it.
							LinearLayout l = new LinearLayout(getActivity());
							l.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT));
							l.setBackgroundResource(R.drawable.ab_stacked_solid_corporate);
							mCategorySpinner = new Spinner(getActivity());
							mCategorySpinner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
									VPUtilities.dpToPx(getActivity(), 56)));
							// ArrayAdapter fills the category_label view in kiosk_category_spinner
							// with each key's toString().
							ArrayAdapter<ICatalogKey> dataAdapter = new ArrayAdapter<ICatalogKey>(getActivity(), R.layout.kiosk_category_spinner,
									R.id.category_label, mCatalogKeysList);
							mCategorySpinner.setAdapter(dataAdapter);
							mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {
									mCurrentTab = position;
									gridIssues.setAdapter(new IssueGridAdapter(getActivity(), (new TextView(getActivity())).getId(),
											(mCategorizedItems.get(position) != null) ? mCategorizedItems.get(position) : new ArrayList<ICatalogSectionItem>()));
								}
	
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
									;
								}
							});
							LinearLayout.LayoutParams mCategorySpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT);
							// This replaces the RelativeLayout params set earlier, which would not
							// suit a LinearLayout parent.
							mCategorySpinner.setLayoutParams(mCategorySpinnerParams);
							l.addView(mCategorySpinner);
							gridIssues.addSecondaryHeaderView(l);
						}
					}					
				}
				
				// The grid starts with every kiosk issue; a selection event from the bar or
				// spinner later narrows it to one category.
				gridIssues.setAdapter(new IssueGridAdapter(getActivity(), (new TextView(getActivity())).getId(), issues));
				
				carousel.setAdapter(adapter);
				carousel.setOnPageChangeListener(adapter);
				// The carousel opens at the page the adapter reports as first, not necessarily
				// index 0.
				carousel.setCurrentItem(adapter.getFirstPage());
			}
		}
	}

	@Override
	protected void onRefreshCatalogComplete() {
		super.onRefreshCatalogComplete();
		// Builds the layout first if initLayout found no kiosk items before.
		if (gridIssues == null) {
			// With no view yet there is nothing to lay out, and the next onCreateView builds
			// everything anyway.
			if (getView() != null) {
				initLayout(getView(), getActivity().getLayoutInflater());
			}
			// initLayout has just loaded the catalog data, so the refresh below would only repeat
			// it.
			return;
		}
		String appId = VPApplication.getInstance().getVPConfiguration().getAppId(); 
		if (appId != null && appId.length() > 0) {
			mItemsMap = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskIssues(appId);
			log.debug("items: " + mItemsMap);
			if (mItemsMap != null) {
				
				// A fresh list from the reloaded map feeds the new carousel adapter.
				List<ICatalogSectionItem> issues = new ArrayList<ICatalogSectionItem>(mItemsMap.values());
				
				adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, issues);
				
				mCatalogKeysList = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCatalogCategoriesKeys();
				log.debug("Kiosk category tree size: %s", mCatalogKeysList.size());
				
				isTablet = getResources().getBoolean(R.bool.isTablet);
				
				if (mCatalogKeysList.size() > 0) {
					
					mCategorizedItems = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCategorizedItems();
					
					if(isTablet){
						
						// Only a bar that initLayout already created is updated; a refresh never
						// adds a selector that was absent.
						if (mCatalogKeysList.size() > 1 && mCategoryBar != null) {
							mCategoryBar.setAdapter(new CategoryBarAdapter(mCatalogKeysList));
							mCategoryBar.setSelection(mCurrentTab);
							log.debug("mCategoryBar.setSelection(" + mCurrentTab + ")");
						}
						
					} else {

					if (mCatalogKeysList.size() > 1 && mCategorySpinner != null) {
							ArrayAdapter<ICatalogKey> dataAdapter = new ArrayAdapter<ICatalogKey>(getActivity(), R.layout.kiosk_category_spinner,
									R.id.category_label, mCatalogKeysList);
							mCategorySpinner.setAdapter(dataAdapter);							
							// Re-selects the previous category index in the new spinner adapter,
							// so the user keeps their place after the refresh.
							mCategorySpinner.setSelection(mCurrentTab);
						}
					}					
				}
						
				carousel.setAdapter(adapter);
				carousel.setOnPageChangeListener(adapter);
				// The carousel gets a brand-new adapter and listener, so its page state restarts
				// at getFirstPage.
				carousel.setCurrentItem(adapter.getFirstPage());
				
				// Unlike initLayout, which shows all issues, the refreshed grid shows the category
				// at mCurrentTab, falling back to an empty list when that entry is null.
				IssueGridAdapter adapterGrid = new IssueGridAdapter(getActivity(), (new TextView(getActivity())).getId(),
														(mCategorizedItems.get(mCurrentTab) != null) ? mCategorizedItems.get(mCurrentTab) : new ArrayList<ICatalogSectionItem>()); 
				gridIssues.setAdapter(adapterGrid);
						
				// Redraws the tiles that are attached at this point.
				refresh();
			
			}
		}		
	}

	@Override
	public void onResume() {
		log.verb("onResume");
		super.onResume();
		// Sets the newsstand logo with Up navigation and clears the title; does nothing if the
		// activity has no action bar.
		ActionBar actionBar = (getActivity()).getActionBar();
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.logo_newsstand_top);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(null);
		}
		// Resyncs tile states on return, since download or purchase events may have arrived while
		// the fragment was paused.
		refresh();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Starts a newsstand refresh on attach only when the catalog has not been fetched yet.
		if (!VPApplication.getInstance().getCatalogManager().isCatalogFetched()) {
			refreshNewsstand();
		}
	}

	private void refresh() {
		// mGridView is null when initLayout found no kiosk items.
		if (mGridView == null) {
			return;
		}
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			// Every child is treated as a LinearLayout; a child that is not also an
			// AbstractIssueView ends up in the catch block below.
			LinearLayout v = (LinearLayout) mGridView.getChildAt(i);
			v.refreshDrawableState();
			try {
				AbstractIssueView vv = (AbstractIssueView) v;
				vv.refreshItemState();
			} catch (ClassCastException e) {
				log.debug("ClassCastException");
			}
		}
	}

	@Override
	public void onPause() {
		log.verb("onPause");
		super.onPause();
	}

	/**
	 * Handles rotation without recreating the views: it keeps the tablet bar's selected index and
	 * switches the grid's column count.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int index;
		// Phones and single-category kiosks have no bar, so 0 is logged as the index.
		if (mCategoryBar == null)
			index = 0;
		else
			index = mCategoryBar.getSelectedItemIndex();

		if (gridIssues != null) {
			log.debug("previous selected index %d width:%s height:%s", index, gridIssues.getWidth(), gridIssues.getHeight());

			if (mCategoryBar != null) {
				mCategoryBar.setSelection(index);
			}

			// Orientation is read from getResources() rather than from newConfig.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
			} else {
				mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
			}

		}
		super.onConfigurationChanged(newConfig);
		if (gridIssues != null) {
			// Logs the grid size again after super has run, for comparison with the earlier log
			// line.
			log.debug("previous selected index %d width:%s height:%s", index, gridIssues.getWidth(), gridIssues.getHeight());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		log.verb("onCreateOptionsMenu");
		inflater.inflate(R.menu.fragment_kiosk_actionbar_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled;
		// The refresh menu item reloads the newsstand; every other item goes to the base class.
		if (itemId == R.id.action_refresh_newsstand) {
			refreshNewsstand();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public VPAppSection getSectionName() {
		// Reports this screen as the magazine catalog section.
		return VPAppSection.MAGAZINE_CATALOG;
	}

	@Override
	public String getName() {
		return FragmentKiosk.class.getSimpleName();
	}
	
	/**
	 * Carousel adapter for kiosk issues; it also acts as the page change listener that updates the
	 * blurred background and the texts below the carousel.
	 */
	private class VPCarouselIssuesAdapter extends VPCarouselAdapter<ICatalogSectionItem> {

		public VPCarouselIssuesAdapter(Context context, VPCarousel carousel, List<ICatalogSectionItem> items) {
			super(context, carousel, items);
		}

		@Override
		protected VPCarouselItemView<ICatalogSectionItem> getNewItemView(Context context) {
			return new CarouselIssueView(context);
		}
		
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			
			// The small cover of the selected page becomes the blurred screen background through
			// applyBlurEffect.
			String coverUrl = getItem(position).getCoverSmallUrl();
			applyBlurEffect(getActivity(), coverUrl);
			
			carouselMagazineName.setText(getItem(position).getMagazineName());
			carouselMagazineLabel.setText(getItem(position).getLabel());
		}

		@Override
		protected void onCarouselItemViewAction(VPCarouselItemView<ICatalogSectionItem> item, int realPosition) {
			FragmentKiosk.log.verb("onCarouselItemViewAction");
			ICatalogSectionItem catalogItem = getItem(realPosition);
			String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			mActions.showMonohead(null, appId, catalogItem, null); 
		}
	}

	/**
	 * Carousel page view that shows one issue's small cover, loaded through Universal Image
	 * Loader.
	 */
	private class CarouselIssueView extends VPCarouselItemView<ICatalogSectionItem> {

		private ImageLoader imageLoader = ImageLoader.getInstance();
		
		public CarouselIssueView(Context context) {
			super(context);
			init(context);
		}
		
		public CarouselIssueView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		@Override
		protected void init(Context context) {
			// Inflates the cover layout into this view itself, so findViewById in setItem finds
			// view_carousel_cover.
			inflate(context, R.layout.view_carousel_issue, this);
		}

		@Override
		public void setItem(ICatalogSectionItem item, float scaleBothValue) {
			// Covers are cached on disk and decoded as RGB_565, two bytes per pixel instead of
			// four for ARGB_8888, which halves their memory cost.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader.displayImage(item.getCoverSmallUrl(), (ImageView) findViewById(R.id.view_carousel_cover), options);
			// Applies the scale value passed in by the carousel for this page.
			setScaleBoth(scaleBothValue);
			log.verb("setItem carousel");
		}
	}
}
