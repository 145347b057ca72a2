/*
 * Shows the newsstand as a set of panels supplied by the hosting activity. A category bar or
 * spinner picks a panel, and that panel's issues or apps are loaded into a recycler list or a
 * swipeable cover pager, depending on which views the inflated layout contains. A main issue view
 * shows one selected issue. Broadcast receivers are registered in onResume and unregistered in
 * onPause; they refresh the matching views when downloads, purchases or prices change. Rotation
 * and other configuration changes are handled in place: the selection state is kept in fields of
 * this retained fragment, and a fresh layout is inflated into the existing root view.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.CategoryBarPanelAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.FragmentNewsstandPanelsConfigurator;
import com.selsaria.viewerplus.application.newsstand.panels.IssueViewSmallHolder;
import com.selsaria.viewerplus.application.newsstand.panels.RecyclerViewAppAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.RecyclerViewIssueAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneAppViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.VPNewsstandPanelAdapter;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverSeekBar;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;
import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

/**
 * Selection state lives in instance fields rather than the saved-instance Bundle. This works
 * because the fragment is retained and rebuilds its views in onConfigurationChanged.
 */
public class FragmentNewsstandPanels extends VPFragment {

	private static Logger log = LoggerFactory.getLogger(FragmentNewsstandPanels.class);

	/**
	 * Large view for the currently selected issue. The download receivers compare its item id with
	 * the issue id in each broadcast to decide whether to refresh it.
	 */
	private MainIssueView mainItem;
	/**
	 * These views are looked up by id and may be missing from a given layout. In that case
	 * findViewById returns null and the code skips the branches for that view.
	 */
	private RecyclerView recyclerView;
	private HorizontalListView categoryBar;
	private Spinner categorySpinner;

	private SmartphoneCoverViewPager smartphoneCoverPager;
	private SmartphoneCoverSeekBar smartphoneSeekBar;

	private FragmentNewsstandPanelsConfigurator fragmentConfigurator;

	/**
	 * Index of the page last selected in the cover pager, written by its page-change listener.
	 */
	private int smartphoneSelectedItem = 0;
	/**
	 * Index into mPanels of the shown panel. It is not reset on configuration changes, so after a
	 * rotation startUpLayout reopens the same panel.
	 */
	private int mSelectedPanel = 0;
	/**
	 * Selected row in the recycler list. -1 means none yet. selectPanel sets it to 0 when asked to
	 * reset, and onConfigurationChanged copies the adapter's selection into it.
	 */
	private int recyclerSelectedItem = -1;
	/**
	 * Issue that was in the main view when the configuration last changed. restoreLastIssue puts
	 * it back after the layout is rebuilt.
	 */
	private ICatalogItem selectedIssue = null;

	/**
	 * Modal dialog shown while a preview download runs. It is dismissed on the download result or
	 * once the reader has been started.
	 */
	private VPWaitDialog previewWaitDialog;
	/**
	 * True until the first start-up ends. That happens on the first portrait onResume, the first
	 * spinner callback in landscape, or any configuration change. While true, the tablet start
	 * panel and the first issue are chosen; afterwards the earlier selection is kept or restored.
	 */
	private boolean isFirstStartUp = true;
	/**
	 * Set by onConfigurationChanged so that the spinner callback caused by rebuilding the layout
	 * does not select the panel a second time with a reset. Cleared at the end of that callback.
	 */
	private boolean configurationChanged = false;
	/**
	 * Page count of the cover pager, used as the seek bar maximum.
	 */
	private int maxIssue = -1;

	/**
	 * Filled from the host activity in onCreate. Positions reported by the category bar and the
	 * spinner index into this list.
	 */
	List<VPPanel> mPanels = new ArrayList<VPPanel>();

	// background change (blur effect for covers)

	private AsyncTask<String, Void, Bitmap> blurEffectTask;

	// previous background, faded out by the transition to the new one
	private Drawable oldBackground;

	/**
	 * Image view that receives the cross-fading blurred cover background.
	 */
	private ImageView mBackground;

	// this adapter is used to save the current recycler adapter selection
	// so when the configuration change, it is possible to persist the selection
	private VPNewsstandPanelAdapter mCurrentRecyclerAdapter;

	/**
	 * Makes the fragment retained and owner of the options menu, then reads the panel list from
	 * the hosting activity, which must implement FragmentNewsstandPanelsConfigurator.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.verb("onCreate");
		setHasOptionsMenu(true);
		// Retaining the instance keeps mPanels, the selection indices and selectedIssue alive when
		// the activity is recreated.
		setRetainInstance(true);

		try {
			// The host activity supplies both the panels and the action bar label used in
			// onResume.
			this.fragmentConfigurator = (FragmentNewsstandPanelsConfigurator) getActivity();
		} catch (ClassCastException e) {
			FragmentNewsstandPanels.log.error("hosting activity must be implements CatalogKeysInjector class");
		}

		// Panels are read only here, so later panel selections always index into this one list.
		mPanels = fragmentConfigurator.getPanels();
	}

	/**
	 * Inflates the panel layout without attaching it, and lets initLayout bind and fill it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.verb("onCreateView");
		View mainView = inflater.inflate(R.layout.fragment_newsstand_panel, container, false);
		initLayout(mainView);
		return mainView;
	}

	/**
	 * Binds the views from the given root, which is used both by onCreateView and by
	 * onConfigurationChanged for a freshly inflated view. If the catalog has not been fetched, it
	 * starts a fetch and fills the layout only when the fetch completes; otherwise it fills the
	 * layout at once.
	 */
	protected void initLayout(View mainView) {
		log.verb("initLayout");

		mBackground = (ImageView) mainView.findViewById(R.id.blur_bg);

		mainItem = (MainIssueView) mainView.findViewById(R.id.main_newsstand_item);
		smartphoneCoverPager = (SmartphoneCoverViewPager) mainView.findViewById(R.id.smartphone_cover_view);
		smartphoneSeekBar = (SmartphoneCoverSeekBar) mainView.findViewById(R.id.smartphone_cover_pager_seekbar);

		recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
		categoryBar = (HorizontalListView) mainView.findViewById(R.id.category_bar);
		categorySpinner = (Spinner) mainView.findViewById(R.id.category_spinner);

		FragmentNewsstandPanels.log.info("mainIssueView " + mainItem);
		if (!VPApplication.getInstance().getCatalogManager().isCatalogFetched())
			VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
				@Override
				public void onFetchComplete(ICatalog catalog, DownloadResult result) {
					// The fetch can complete after the fragment has been detached. Then there is
					// no activity and nothing to lay out.
					Activity activity = FragmentNewsstandPanels.this.getActivity();
					if (activity == null)
						return;
					// Views may only be touched on the UI thread, so the layout work is posted
					// through the activity.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startUpLayout();
							// startUpViews runs selectPanel again so the adapters are rebuilt from
							// the newly fetched catalog.
							startUpViews();
						}
					});
				}
			});
		else
			startUpLayout();
	}

	/**
	 * Chooses the panel index, wires the category bar and/or spinner, configures the recycler list
	 * and cover pager, and fills the main issue view. Each block runs only for the views present
	 * in the current layout.
	 */
	private void startUpLayout() {
		log.verb("startUpLayout");

		// Example: on the first start-up on a tablet, with a configured start index of 2, panel 2
		// opens; on a non-tablet it is 0. On later runs, such as after a rotation, mSelectedPanel
		// is kept unchanged.
		mSelectedPanel = isFirstStartUp ? (getResources().getBoolean(R.bool.isTablet) ? VPApplication.getInstance()
				.getVPConfiguration().getPanelConfiguration().getStartIndex() : 0) : mSelectedPanel;

		if (categoryBar != null) {
			categoryBar.setAllowItemSelection(true);
			categoryBar.setForceChildreHeightToFillParent(true);
			categoryBar.setAdapter(new CategoryBarPanelAdapter(mPanels));
			categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					log.verb("categoryBar onItemSelected position " + position + " resetSelection " + !isFirstStartUp);
					// During the first start-up the recycler selection is kept; after that,
					// picking a category resets it to the first item.
					selectPanel(position, !isFirstStartUp);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			categoryBar.setSelection(mSelectedPanel);
			// selectPanel is also called directly, with resetSelection false, so the previous
			// recycler selection survives this initial fill.
			selectPanel(mSelectedPanel, false);

		}

		if (categorySpinner != null) {
			ArrayAdapter<VPPanel> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.newsstand_category_spinner,
					R.id.category_label, mPanels);

			// With zero or one panel there is nothing to choose, so the spinner is disabled and
			// its background made transparent.
			if (mPanels.size() <= 1) {
				categorySpinner.setEnabled(false);
				categorySpinner.setBackgroundResource(R.drawable.transparent_bg_resource);
			}

			categorySpinner.setAdapter(dataAdapter);
			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					log.verb("category Spinner onItemSelected position " + position + " resetSelection "
							+ !isFirstStartUp);
					log.verb("configurationChanged " + configurationChanged);
					// After a configuration change, startUpLayout has already selected the panel.
					// Handling this callback would select it again with a reset, since
					// isFirstStartUp is already false, and overwrite the restored recycler
					// selection.
					if (!configurationChanged) {
						selectPanel(position, isFirstStartUp ? false : true);
						// In landscape the first spinner callback ends the first start-up; in
						// portrait onResume does it.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							isFirstStartUp = false;
					}
					// Sizes the seek bar to the pager. Example: 5 pages makes it visible with max
					// 5 and progress 0; 1 or 0 pages hides it.
					if (!getResources().getBoolean(R.bool.isTablet)) {
						maxIssue = smartphoneCoverPager.getAdapter() != null ? smartphoneCoverPager.getAdapter()
								.getCount() : 0;
						FragmentNewsstandPanels.log.debug("MAX ISSUE: " + maxIssue);

						if (smartphoneSeekBar != null) {
							if (maxIssue >= 2)
								smartphoneSeekBar.setVisibility(View.VISIBLE);
							else
								smartphoneSeekBar.setVisibility(View.GONE);

							FragmentNewsstandPanels.log.debug("startUpLayout: smartphoneSeekBar.setProgress(0)");
							smartphoneSeekBar.setProgress(0);
							smartphoneSeekBar.setMax(maxIssue);
						}
					}
					// Cleared after the first callback, so later user choices in the spinner
					// select panels normally.
					configurationChanged = false;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			categorySpinner.setSelection(mSelectedPanel);
			// As with the category bar, the panel is selected directly, keeping the previous
			// recycler selection.
			selectPanel(mSelectedPanel, false);

		}

		if (recyclerView != null) {
			FragmentNewsstandPanels.log.info("Set recyclerView - mainIssueView " + mainItem);
			LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity()
					.getApplicationContext());

			// Portrait shows the issues as a horizontal strip, landscape as a vertical list.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); // horizontal
			} else {
				mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL); // vertical
			}
			recyclerView.setLayoutManager(mLinearLayoutManager);
			recyclerView.setHasFixedSize(true);
			recyclerView.setItemAnimator(new ScaleInAnimator());

			// Scrolls back to the remembered row. The value -1 means no row has been selected yet.
			if (recyclerSelectedItem >= 0)
				recyclerView.smoothScrollToPosition(recyclerSelectedItem);

			// On the first start-up the main view gets the first issue of the first issue panel;
			// later it gets the issue saved in onConfigurationChanged.
			if (isFirstStartUp)
				selectFirstIssue();
			else
				restoreLastIssue();
		}

		if (smartphoneCoverPager != null) {
			// On each page change, the listener moves the seek bar and records the index. For
			// issue pages it also announces the new advertising view space and blurs the
			// background with that issue's cover.
			smartphoneCoverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					FragmentNewsstandPanels.log.debug("onPageSelected");
					smartphoneSeekBar.setProgress(position);
					smartphoneSelectedItem = position;

					// App pages use a different adapter, so no issue broadcast or blur happens for
					// them.
					if (smartphoneCoverPager.getAdapter() instanceof SmartphoneIssuePagerAdapter) {
						SmartphoneIssuePagerAdapter mAdapter = (SmartphoneIssuePagerAdapter) smartphoneCoverPager
								.getAdapter();

						ICatalogItem issue = mAdapter.getCatalogItem(position);

						AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), issue.getMagazineId(),
								issue.getIssueCode());

						// apply blur effect on background
						applyBlurEffect(smartphoneCoverPager.getContext(), issue.getCoverUrl());
					}
				}

				@Override
				public void onPageScrolled(int pos, float offset, int offsetPx) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}

	}

	/**
	 * Scans mPanels in order for the first panel whose item type is "VP_ISSUE" and shows the first
	 * issue of that panel in the main view. If there is no such panel, or its issue list is empty,
	 * the main view is left as it is.
	 */
	protected void selectFirstIssue() {
		log.verb("selectFirstIssue");

		// if here is the first issue fetching
		// select the first issue of the first "Issue" panel configured in the app backend
		VPPanel firstIssuePanel = null;
		for (VPPanel panel : mPanels) {
			if (panel.getItemType().equals("VP_ISSUE")) {
				firstIssuePanel = panel;
				break;
			}
		}

		if (firstIssuePanel != null && mainItem != null) {
			String appId = VPApplication.getInstance().getVPConfiguration().getAppId();

			List<ICatalogItem> issues = VPApplication.getInstance().getCatalogManager().getCatalog()
					.getPanelIssues(firstIssuePanel.getId());
			ICatalogItem item;

			if (issues.size() > 0)
				item = issues.get(0);
			else
				item = null;

			if (item != null)
				mainItem.setItem(null, item);
		}
	}

	/**
	 * Shows the issue saved at the last configuration change. If none was saved or there is no
	 * main view, it only logs.
	 */
	private void restoreLastIssue() {
		log.verb("restoreLastIssue()");
		// persist issue tile and state
		if (mainItem != null && selectedIssue != null)
			mainItem.setItem(null, selectedIssue);
		else
			log.debug("fail restore last issue: mainItem(%s), selectedIssue(%s)", mainItem, selectedIssue);
	}

	/**
	 * Makes position the current panel and rebuilds the list and pager adapters for the panel's
	 * item type. With resetSelection true the recycler selection becomes 0 and is applied to the
	 * adapter; with false the earlier index is passed in. Example: with recyclerSelectedItem 3,
	 * false builds the adapter with 3, while true builds it with 0 and calls setSelection(0).
	 */
	void selectPanel(int position, boolean resetSelection) {
		mSelectedPanel = position;
		recyclerSelectedItem = resetSelection ? 0 : recyclerSelectedItem;

		log.verb("Select panel " + position + " - selectingItem " + recyclerSelectedItem + " - resetSelection "
				+ resetSelection);
		// position must lie within mPanels, otherwise List.get throws.
		final VPPanel panel = mPanels.get(position);

		if (panel.getItemType().equals("VP_ISSUE")) {
			// compute publisher
			String magazineId = "";
			String appId;

			panel.getMagazineIds();

			appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			// Uses the panel's first magazine id when it has one, and an empty string otherwise.
			if (panel.getMagazineIds() != null && !panel.getMagazineIds().isEmpty())
				magazineId = (String) panel.getMagazineIds().get(0);

			List<ICatalogItem> mIssues = VPApplication.getInstance().getCatalogManager().getCatalog()
					.getPanelIssues(panel.getId());

			if (recyclerView != null) {
				// The unwrapped adapter is kept in mCurrentRecyclerAdapter so
				// onConfigurationChanged can read its selection. The animation wrapper set on the
				// view is a different object.
				mCurrentRecyclerAdapter = new RecyclerViewIssueAdapter(mIssues, mainItem, recyclerSelectedItem);
				final RecyclerViewIssueAdapter issueAdapter = (RecyclerViewIssueAdapter) mCurrentRecyclerAdapter;

				// sets listener for the item selection
				issueAdapter.setOnItemSelectedListener(new VPNewsstandPanelAdapter.OnItemSelectedListener<IssueViewSmallHolder>() {
					@Override
					public void onItemSelected(ViewGroup recyclerView, int position, IssueViewSmallHolder selectedItem) {
						// Remembers the tapped row and tells advertising listeners which magazine
						// and issue are now in view.
						recyclerSelectedItem = position;
						ICatalogItem item = issueAdapter.getItem(position);

						// send broadcast for the issue on the "main" view
						log.debug("sending viewspace change notification " + item.getMagazineId() + " issue:"
								+ item.getIssueCode());
						AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(),
								item.getIssueCode());
					}
				});

				// AlphaInAnimationAdapter adds a fade-in to the issue adapter. Selection calls
				// still go through the unwrapped reference.
				recyclerView.setAdapter(new AlphaInAnimationAdapter(issueAdapter));

				// set the selected item on the recycler views
				if (resetSelection)
					mCurrentRecyclerAdapter.setSelection(recyclerSelectedItem);
			}

			if (smartphoneCoverPager != null) {
				// The cover pager gets the same issue list as the recycler list.
				SmartphoneIssuePagerAdapter issueAdapter = new SmartphoneIssuePagerAdapter(mIssues);
				smartphoneCoverPager.setAdapter(issueAdapter);
			}

		} else if (panel.getItemType().equals("APP")) {
			// App panels keep no selection, so the reference is cleared and onConfigurationChanged
			// reads nothing from it.
			mCurrentRecyclerAdapter = null;

			if (recyclerView != null)
				recyclerView.setAdapter(new AlphaInAnimationAdapter(new RecyclerViewAppAdapter(panel.getItems())));

			if (smartphoneCoverPager != null)
				smartphoneCoverPager.setAdapter(new SmartphoneAppViewPagerAdapter(getActivity(), panel.getItems()));

		} else if (panel.getItemType().equals("WEBSITE")) {
			// TODO implement WEBSITE PANEL
		}
	}

	@Override
	public String getName() {
		return FragmentNewsstandPanels.class.getSimpleName();
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.ISSUE_CATALOG;
	}

	/**
	 * Sets up the action bar from the host's label, registers the broadcast receivers that onPause
	 * unregisters, re-selects the current panel when needed, and reports that the section was
	 * opened.
	 */
	@Override
	public void onResume() {
		super.onResume();
		log.verb("onResume");

		ActionBar actionBar = getActivity().getActionBar();

		// The newsstand logo is shown only when the host supplies no label.
		if (fragmentConfigurator.getActionBarLabel() == null) {
			actionBar.setLogo(R.drawable.logo_newsstand_top);
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setTitle(fragmentConfigurator.getActionBarLabel());
		registerReceivers(getActivity());

		// On smartphones the panel is always rebuilt on resume; on other devices only after the
		// first start-up, because startUpLayout has just filled it.
		if (VPUtilities.isSmartphone())
			startUpViews();
		else if (!isFirstStartUp)
			startUpViews();

		// starting category panels section analytics
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(this.getSectionName());
		// In portrait the first resume ends the first start-up; in landscape the spinner callback
		// does it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isFirstStartUp = false;
			log.verb("isFirstStartUp false");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Unregisters the receivers registered in onResume. It also cancels a running blur task; a
	 * cancelled AsyncTask does not run onPostExecute, so the background is not changed after
	 * pausing.
	 */
	@Override
	public void onPause() {
		log.verb("onPause");
		unregisterReceivers(getActivity());
		if(this.blurEffectTask != null) this.blurEffectTask.cancel(true);
		super.onPause();
	}

	/**
	 * Handles the change without recreating the fragment. The recycler selection and the main
	 * issue are saved first, because initLayout then calls startUpLayout, which reads them while
	 * building the new layout. The old views are removed, and a new layout is inflated for the new
	 * configuration and bound.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (recyclerView != null && recyclerView.getAdapter() != null && mCurrentRecyclerAdapter != null)
			recyclerSelectedItem = mCurrentRecyclerAdapter.getSelection();

		if (mainItem != null && mainItem.getItem() != null) {
			log.debug("persist issue: %s", mainItem.getItem().getIssueCode());
			selectedIssue = mainItem.getItem();
		}

		super.onConfigurationChanged(newConfig);
		log.verb("onConfigurationChanged");

		isFirstStartUp = false;
		configurationChanged = true;

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and attached to the existing root only after it has been
		// bound.
		View newView = inflater.inflate(R.layout.fragment_newsstand_panel, null);

		ViewGroup rootView = (ViewGroup) getView();
		// The root returned by getView stays in place, and only its children are swapped.
		rootView.removeAllViews();

		initLayout(newView);
		rootView.addView(newView);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		log.verb("onCreateOptionsMenu");
		inflater.inflate(R.menu.fragment_newsstand_actionbar_menu, menu);
	}

	/**
	 * Handles the refresh action; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;

		if (id == R.id.action_refresh_newsstand) {
			refreshNewsstand();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.verb("onActivityResult");
	}

	protected VPWaitDialog waitDialog;

	/**
	 * Shows a modal wait dialog, fetches advertising, and only when that completes fetches the
	 * catalog. When the catalog arrives, the panel is rebuilt, the dialog dismissed and the main
	 * issue refreshed. A START event is tracked at once, and an END event only for SUCCESS or
	 * FAILED.
	 */
	public void refreshNewsstand() {
		log.verb("refreshNewsstand");

		// A second refresh replaces the earlier dialog instead of stacking a new one on top of it.
		if (this.waitDialog != null)
			this.waitDialog.dismiss();

		this.waitDialog = new VPWaitDialog(getActivity());
		this.waitDialog.setCancelable(false);
		this.waitDialog.show();

		VPApplication.getInstance().getAdvertisingManager().fetch(new AdvertisingFetchCallback() {
			@Override
			public void onPrefetchComplete(boolean result) {
			}

			@Override
			public void onFetchComplete(boolean result) {
				VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
					@Override
					public void onFetchComplete(ICatalog catalog, DownloadResult result) {
						// Without an activity nothing can be laid out, so only the dialog is
						// closed.
						Activity activity = FragmentNewsstandPanels.this.getActivity();
						if (activity == null)
							FragmentNewsstandPanels.this.waitDialog.dismiss();
						else
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startUpViews();
								FragmentNewsstandPanels.this.waitDialog.dismiss();

								if (mainItem != null)
									mainItem.refreshItemState();
							}
						});

						// tracking catalog update result
						if (result == DownloadResult.SUCCESS)
							VPApplication
									.getInstance()
									.getVPTracker2()
									.trackCatalogUpdate(VPAppSection.ISSUE_CATALOG,
											VPTrackerEvent2.VPTrackerEventResult.SUCCESS,
											VPTrackerInterface2.EventState.END);
						else if (result == DownloadResult.FAILED)
							VPApplication.getInstance().getVPTracker2()
									.trackCatalogUpdate(VPAppSection.ISSUE_CATALOG,
											VPTrackerEvent2.VPTrackerEventResult.FAIL,
											VPTrackerInterface2.EventState.END);
					}
				});
			}
		});

		// tracking newsstand refresh analytics
		VPApplication.getInstance().getVPTracker2()
				.trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, null, VPTrackerInterface2.EventState.START);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Rebuilds the adapters of the current panel from the current catalog, keeping the recycler
	 * selection.
	 */
	protected void startUpViews() {
		log.verb("startUpViews()");
		// this causes a recycler view re-initialization
		selectPanel(mSelectedPanel, false);
	}

	/**
	 * Builds a new task each time because an AsyncTask can run only once. The background step
	 * takes the blurred image for the URL in params[0] from the image cache. The UI step
	 * cross-fades from the previous background to the new one over 300 ms.
	 */
	private AsyncTask<String, Void, Bitmap> getNewBlurTask(final Context context) {
		return new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				VPApplication.getInstance().getImageCache();
				Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(params[0]);

				return bmp;
			}

			@Override
			protected void onPostExecute(final Bitmap result) {
				log.debug("BlurEffectTask onPostExecute");

				// The first transition starts from the default blurred background.
				if (oldBackground == null)
					oldBackground = VPApplication.getInstance().getResources()
							.getDrawable(R.drawable.bg_default_blur);

				Drawable background = new BitmapDrawable(VPApplication.getInstance().getResources(), result);
				Drawable[] layers = new Drawable[] { oldBackground, background };

				TransitionDrawable transitionBackground = new TransitionDrawable(layers);
				mBackground.setImageDrawable(transitionBackground);
				transitionBackground.startTransition(300);
				// The new image becomes the starting layer of the next transition.
				oldBackground = background;
			}
		};
	}

	/**
	 * Runs only when the configuration enables the blur effect. An unfinished task is cancelled
	 * before the new one starts, so a slow earlier cover cannot overwrite a later one. In every
	 * case a fresh task is executed on the thread pool with the cover URL.
	 */
	private void applyBlurEffect(final Context context, final String coverUrl) {
		if (VPApplication.getInstance().getVPConfiguration().isNewsstandBlurEffectEnabled()) {

			if (blurEffectTask == null)
				blurEffectTask = getNewBlurTask(context);
			else {
				if (!blurEffectTask.isCancelled()
						&& !blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					blurEffectTask.cancel(true);
					blurEffectTask = getNewBlurTask(context);
				} else
					blurEffectTask = getNewBlurTask(context);
			}

			log.debug("executing BlurEffectTask on executor");
			blurEffectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
		}
	}

	/**
	 * Refreshes a single visible list row, found by a view tag equal to the issue id. Rows not
	 * currently attached to the view, and holders of other types, are left alone.
	 */
	private void refreshRecyclerView(Long issueId) {
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			View view = recyclerView.findViewWithTag(issueId);
			if (view != null) {
				int position = recyclerView.getChildPosition(view);
				RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(position);
				if (holder instanceof IssueViewSmallHolder) {
					IssueViewSmallHolder issueHolder = (IssueViewSmallHolder) holder;
					issueHolder.refreshItemState();
				}
			}
		}
	}

	/**
	 * Rebinds every row, for changes that are not tied to one issue id.
	 */
	private void refreshRecyclerView() {
		if (recyclerView != null && recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * When an issue descriptor arrives, refreshes the main view only if it shows that issue.
	 */
	IssueDescriptorDownloadedReceiver issueDescriptorDownloadedReceiver = new IssueDescriptorDownloadedReceiver() {

		@Override
		public void onIssueDescriptorDownloaded(Long issueId) {
			log.debug("DownloadIssueDescriptor received: " + issueId);

			if (mainItem != null && mainItem.getItem() != null
					&& mainItem.getItem().getId().longValue() == issueId.longValue()) {
				log.debug("refreshing...");
				mainItem.refreshItemState();
			}
		}
	};

	/**
	 * Marks the paused issue as indeterminate in the main view, in the matching pager page and in
	 * its list row.
	 */
	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

		@Override
		public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
			log.debug("DownloadPause received: " + issueId);

			if (mainItem != null && mainItem.getItem() != null
					&& mainItem.getItem().getId().longValue() == issueId.longValue()) {
				mainItem.refreshItemState();
				mainItem.setProgressIndeterminate();
			}

			if (smartphoneCoverPager != null) {
				MainIssueView view = null;
				// Searches the pager's current children for the page showing issueId. Children
				// that are not MainIssueView are skipped through the caught ClassCastException,
				// and view ends as null when no page matches. Only pages currently held as
				// children are checked.
				for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
					try {
						view = (MainIssueView) smartphoneCoverPager.getChildAt(i);
						if (view.getItem().getId().longValue() == issueId.longValue())
							break;
						else
							view = null;
					} catch (ClassCastException ccEx) {
					}
				}
				if (view != null) {
					view.refreshItemState();
					view.setProgressIndeterminate();
				}
			}

			refreshRecyclerView(issueId);
		}
	};

	/**
	 * Moves the progress of the matching main view and pager page to the reported percentage, then
	 * refreshes its list row.
	 */
	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

		@Override
		public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
			if (issueId != null) {
				log.debug("DownloadProgress received: " + issueId + " - " + progress + "%");

				if (mainItem != null) {
					ICatalogItem item = mainItem.getItem();
					if (item != null) {
						Long id = item.getId();
						if (id.longValue() == issueId.longValue()) {
							mainItem.refreshItemState();
							mainItem.setProgress(progress);
						}
					}
				}

				if (smartphoneCoverPager != null) {
					MainIssueView view = null;
					for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
						try {
							view = (MainIssueView) smartphoneCoverPager.getChildAt(i);
							if (view.getItem().getId().longValue() == issueId.longValue())
								break;
							else
								view = null;
						} catch (ClassCastException ccEx) {
						}
					}
					if (view != null) {
						view.refreshItemState();
						view.setProgress(progress);
					}
				}

			}

			refreshRecyclerView(issueId);
		}
	};

	/**
	 * For a preview, shows the modal preview dialog, which is created once and then reused.
	 * Otherwise the matching main view and pager page switch to indeterminate progress. In both
	 * cases every list row is rebound.
	 */
	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
			if (downloadingPreview) {
				if (previewWaitDialog == null) {
					previewWaitDialog = new VPWaitDialog(getActivity());
					previewWaitDialog.setCancelable(false);
				}

				previewWaitDialog.show();
			} else {
				log.debug("DownloadStart received: " + issueId);
				if (mainItem != null && mainItem.getItem() != null
						&& mainItem.getItem().getId().longValue() == issueId.longValue()) {
					mainItem.refreshItemState();
					mainItem.setProgressIndeterminate();
				}

				if (smartphoneCoverPager != null) {
					MainIssueView view = null;
					for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
						try {
							view = (MainIssueView) smartphoneCoverPager.getChildAt(i);
							if (view.getItem().getId().longValue() == issueId.longValue())
								break;
							else
								view = null;
						} catch (ClassCastException ccEx) {
						}
					}
					if (view != null) {
						view.refreshItemState();
						view.setProgressIndeterminate();
					}
				}
			}

			// notifyDataSetChanged on the recycler view
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	};

	/**
	 * For a preview, closes the preview dialog; otherwise refreshes the views showing the issue.
	 * In both cases the host activity then handles the result, so the host must be a
	 * VPBaseNewsstandActivity or the cast throws.
	 */
	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

		@Override
		public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result,
				boolean downloadingPreview) {
			log.debug("DownloadResult received: " + result);

			if (downloadingPreview) {
				if (previewWaitDialog != null)
					previewWaitDialog.dismiss();
			} else {
				if (mainItem != null && mainItem.getItem() != null
						&& mainItem.getItem().getId().longValue() == issueId.longValue())
					mainItem.refreshItemState();

				if (smartphoneCoverPager != null) {
					MainIssueView view = null;
					for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
						try {
							view = (MainIssueView) smartphoneCoverPager.getChildAt(i);
							if (view.getItem().getId().longValue() == issueId.longValue()) {
								break;
							} else
								view = null;
						} catch (ClassCastException ccEx) {
						}
					}
					if (view != null) {
						view.refreshItemState();
					}
				}
				refreshRecyclerView(issueId);
			}

			((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(result);
		}
	};

	/**
	 * Hook called when a full issue becomes readable. It does nothing here, and subclasses can
	 * override it to react, for example by opening the reader.
	 */
	protected void onCanReadIssue(Context context, View v, String appId, Long issueId) {
	};

	/**
	 * For a preview, fetches the issue and starts the reader in preview mode. For a full issue,
	 * refreshes the matching views and calls the onCanReadIssue hook.
	 */
	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {

		@Override
		public void onIssueReadable(final String appId, final Long issueId, boolean preview) {
			log.debug("IssueReadable received: " + issueId);

			if (preview) {
				ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog()
						.getIssue(appId, issueId.longValue(), true);

				VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {

					@Override
					public void onFetchComplete(IIssue issue) {
						VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
						Intent intent = new Intent(getActivity(), VPApplication.getInstance().getVPClassLoader()
								.getReaderActivityClass());
						// Each reader feature is on only if both the global flag and the matching
						// standard-mode key are true. For example, bookmarks enabled globally but
						// with the key set to false give false.
						intent.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableBookmark")
										.boolValue());
						intent.putExtra("binderEnabled", vpConf.isBinderEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
						intent.putExtra("indexEnabled", vpConf.isIndexEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
						intent.putExtra("searchEnabled", vpConf.isSearchEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
						intent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
						intent.putExtra("richTextEnabled", vpConf.isRichTextEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
						intent.putExtra("shareEnabled", vpConf.isSharingEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
						intent.putExtra("helpEnabled", vpConf.isHelpEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
						intent.putExtra("sliderEnabled", vpConf.isSliderEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
						intent.putExtra("markerEnabled", vpConf.isMarkerEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
						intent.putExtra("penEnabled", vpConf.isPenEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
						intent.putExtra("notesEnabled", vpConf.isNotesEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
						// The back button depends only on its standard-mode key.
						intent.putExtra("backButtonEnabled",
								vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
						intent.putExtra("issueId", issue.getCatalogItem().getId());
						intent.putExtra("appId", appId);
						intent.putExtra("readerPreview", true);
						startActivity(intent);
						if (previewWaitDialog != null)
							previewWaitDialog.dismiss();
					}
				});

			} else {
				if (mainItem != null && mainItem.getItem() != null
						&& mainItem.getItem().getId().longValue() == issueId.longValue()) {
					mainItem.refreshItemState();
					mainItem.setProgressIndeterminate();
				}

				if (smartphoneCoverPager != null) {
					MainIssueView view = null;
					for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
						try {
							view = (MainIssueView) smartphoneCoverPager.getChildAt(i);
							if (view.getItem().getId().longValue() == issueId.longValue())
								break;
							else
								view = null;
						} catch (ClassCastException ccEx) {
						}
					}
					if (view != null) {
						view.refreshItemState();
						view.setProgressIndeterminate();
					}
				}

				refreshRecyclerView(issueId);
				onCanReadIssue(getActivity(), new View(getActivity()), appId, issueId);
			}
		}
	};

	/**
	 * Matches views by purchased SKU rather than issue id, then rebinds all list rows, since the
	 * SKU is not the row tag.
	 */
	protected void onIssuePurchased(String purchasedSku) {
		if (mainItem != null && mainItem.getItem().getSku().equals(purchasedSku)) {
			mainItem.refreshItemState();
			mainItem.setProgressIndeterminate();
		}

		if (smartphoneCoverPager != null) {
			MainIssueView view = null;
			for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
				try {
					view = (MainIssueView) smartphoneCoverPager.getChildAt(i);
					if (view.getItem().getSku().equals(purchasedSku))
						break;
					else
						view = null;
				} catch (ClassCastException ccEx) {
				}
			}

			if (view != null) {
				view.refreshItemState();
				view.setProgressIndeterminate();
			}
		}

		refreshRecyclerView();
	}

	protected ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {

		@Override
		public void onItemPurchased(String purchasedSku) {
			onIssuePurchased(purchasedSku);
		}
	};

	/**
	 * Prices can change for every item, so the main view, every current pager page and all list
	 * rows are refreshed.
	 */
	PricingUpdatedReceiver pricingUpdatedReceiver = new PricingUpdatedReceiver() {

		@Override
		public void onPricingUpdated() {
			log.debug("PricingUpdated received");

			if (mainItem != null)
				mainItem.refreshItemState();

			if (smartphoneCoverPager != null) {
				for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
					try {
						MainIssueView view = (MainIssueView) smartphoneCoverPager.getChildAt(i);
						view.refreshItemState();
					} catch (ClassCastException ccEx) {
					}
				}
			}

			refreshRecyclerView();
		}
	};

	/**
	 * Registers the eight receivers. unregisterReceivers must list the same ones, so any receiver
	 * added here must also be added there.
	 */
	private void registerReceivers(Context context) {
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
		issueDescriptorDownloadedReceiver.registerReceiver(context);
		pricingUpdatedReceiver.registerReceiver(context);
	}

	private void unregisterReceivers(Context context) {
		downloadPauseReceiver.unregisterReceiver(context);
		downloadProgressReceiver.unregisterReceiver(context);
		downloadStartedReceiver.unregisterReceiver(context);
		downloadResultReceiver.unregisterReceiver(context);
		issueReadableReceiver.unregisterReceiver(context);
		itemPurchasedReceiver.unregisterReceiver(context);
		issueDescriptorDownloadedReceiver.unregisterReceiver(context);
		pricingUpdatedReceiver.unregisterReceiver(context);
	}

}
