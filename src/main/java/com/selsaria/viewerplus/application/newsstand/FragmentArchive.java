/*
 * Shows the issues the user owns for the current app, grouped by category. The catalog returns a
 * map from category name to issues: each key becomes a tab in the horizontal category bar, and the
 * list below shows the selected category's issues. The map is loaded off the main thread when the
 * view is created, with a wait dialog shown until the load ends. While the fragment is resumed,
 * download, purchase and readability broadcasts reload the map; pause and result broadcasts also
 * rebuild the tab bar and refresh the matching issue's view. The issues field is shared by the
 * loader, the receivers, the tab builder and the empty-state check.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveIssueView;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveItemsAdapter;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveViewGroup;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentArchive extends VPFragment  {

	private ListView pagesView;

	/**
	 * Maps category name to owned issues; it is null until the background load or a receiver first
	 * assigns it.
	 */
	private Map<String, List<ICatalogItem>> issues;
	private TextView text;
	private TextView label;
	private ImageView icon;
	/**
	 * Read once in onCreateView; among the receivers, only the purchase receiver uses it, while
	 * the others take appId from the broadcast.
	 */
	private String appId;
	private HorizontalListView categoryBar;
	private static final Logger log = LoggerFactory.getLogger(
			FragmentArchive.class
			,LogcatWrapper.LogcatWrapperMode.DEFAULT
			);
	private VPWaitDialog waitDialog;
	
	
	/**
	 * Like the purchase and readable receivers, this only reloads the map; the tabs and list on
	 * screen stay as they were until another refresh.
	 */
	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {
		
		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
			log.verb("downloadStarted");
			// appId here is the broadcast's parameter, which shadows the field.
			issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
		}
	};
	
	ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
		@Override
		public void onItemPurchased(String purchasedSku) {
			log.verb("itemPurchased");
			issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
		}
	};
	
	/**
	 * Reloads the map, rebuilds the tab bar's adapter from the new keys, then refreshes the paused
	 * issue's view.
	 */
	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {
		
		@Override
		public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
			log.verb("downloadPause");
			issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
			categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
			refreshItemView(issueId);
		}
	};
	
	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {
		
		@Override
		public void onIssueDownloadProgress(int percentage, String appId, Long issueId, boolean downloadingPreview) {
			log.verb("downloadProgress");
		}
	};
	
	/**
	 * Does the same refresh as the pause receiver, then passes the result to the host activity,
	 * which must be a VPBaseNewsstandActivity for the cast to succeed.
	 */
	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
		@Override
		public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean downloadingPreview) {
			log.verb("downloadResult");
			issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
			categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
			refreshItemView(issueId);
			((VPBaseNewsstandActivity)getActivity()).handleDownloadResult(result);
		}
	};

	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
		@Override
		public void onIssueReadable(String appId, Long issueId, boolean preview) {
			log.verb("issueReadable");
			issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
		}
	};

	/**
	 * Builds a new list on every call, with one tab per category key in the map's iteration order
	 * and the category name passed for both constructor arguments.
	 */
	protected List<VPTab> getTabs() {
		List<VPTab> tabs = new ArrayList<VPTab>();
		for (String category : issues.keySet()) {
			tabs.add(new VPTab(category, category));
		}
		return tabs;
	};
	
	/**
	 * With at least one category, it enables selection, gives the bar a tab adapter, selects the
	 * first tab and shows that category's issues. With none, it hides the bar and leaves the list
	 * without an adapter. The bar's visibility is not changed here for the non-empty case;
	 * onPostExecute shows it only when there is more than one category.
	 */
	private void initTabs(View inflatedFragmentView) {
		categoryBar = (HorizontalListView) inflatedFragmentView.findViewById(R.id.category_bar);
		if (getTabs().size()>0) {
        	categoryBar.setAllowItemSelection(true);
        	categoryBar.setForceChildreHeightToFillParent(true);
        	categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
        	categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Maps the selected position to a category through a freshly built tab list,
					// then swaps in a new adapter holding that category's issues.
					String category = getTabs().get(position).getTag();
					pagesView.setAdapter(new ArchiveItemsAdapter(getActivity(), 0, issues.get(category)));
					categoryBar.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}

			});
        	categoryBar.setSelection(0);
			String category = getTabs().get(0).getTag();
    		pagesView.setAdapter(new ArchiveItemsAdapter(getActivity(), 0, issues.get(category)));
        } else {
        	categoryBar.setVisibility(View.GONE);
        }
	}
	
/**
 * Walks only the list's current child views, which are the rows on screen. Inside each
 * ArchiveViewGroup it walks the flow layout's ArchiveIssueView children and refreshes the one
 * whose item id equals issueId. When the list holds just one row, it also resets the screen: back
 * to the first category if any remain, otherwise to the empty state with list and bar hidden. The
 * break leaves only the inner loop, so the remaining rows are still scanned.
 */
private void refreshItemView(Long issueId) {
		log.verb("refreshItemView "+issueId);
		for (int i=0;i<pagesView.getChildCount();i++) {
			if (pagesView.getChildAt(i) instanceof ArchiveViewGroup) {
				ArchiveViewGroup avg= (ArchiveViewGroup)pagesView.getChildAt(i);
				log.debug("archiveViewGroup "+issueId+" childs:"+avg.getChildCount());
				for (int j=0;j<avg.getFlowLayout().getChildCount();j++) {
					if (avg.getFlowLayout().getChildAt(j) instanceof ArchiveIssueView) {
						log.debug("issueArchiveView "+issueId);
						ArchiveIssueView iav = (ArchiveIssueView)avg.getFlowLayout().getChildAt(j);
						if (issueId.compareTo(iav.getItem().getId())==0) {
							iav.refreshItemState();
							if (pagesView.getChildCount()==1) {
								if (getTabs().size()>0) {
				        			categoryBar.setSelection(0);
				        			String category = getTabs().get(0).getTag();
				            		pagesView.setAdapter(new ArchiveItemsAdapter(getActivity(), 0, issues.get(category)));
				            	} else {
									// issues is empty in this branch, so updateNoContentLabel
									// makes the empty-state views visible, and the next three
									// lines set their content.
									updateNoContentLabel();
									icon.setImageResource(R.drawable.icon_nocontent_archive);
									text.setText(R.string.no_content_archive_text);
									label.setText(R.string.no_content_archive_label);
									pagesView.setVisibility(View.GONE);
									categoryBar.setVisibility(View.GONE);
								}
							}
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called in onResume and matched by unregisterReceivers in onPause with the same activity, so
	 * the six receivers handle broadcasts only while the fragment is resumed.
	 */
	private void registerReceivers(Context context) {
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
	}
	
	private void unregisterReceivers(Context context) {
		downloadPauseReceiver.unregisterReceiver(context);
		downloadProgressReceiver.unregisterReceiver(context);
		downloadStartedReceiver.unregisterReceiver(context);
		downloadResultReceiver.unregisterReceiver(context);
		issueReadableReceiver.unregisterReceiver(context);
		itemPurchasedReceiver.unregisterReceiver(context);
	}
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells the host that this fragment contributes options menu items.
		setHasOptionsMenu(true);
	}

@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_saved_pages, container,
				false);

		pagesView = (ListView) v.findViewById(R.id.saved_items);
		icon = (ImageView) v.findViewById(R.id.saved_pages_no_content_title);
		text = (TextView) v.findViewById(R.id.saved_pages_no_content_text);
		label = (TextView) v.findViewById(R.id.saved_pages_no_content_label);
		appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
		
		icon.setImageResource(R.drawable.icon_nocontent_archive);
		text.setText(R.string.no_content_archive_text);
		label.setText(R.string.no_content_archive_label);
		
		categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);
		categoryBar.setVisibility(View.GONE);
		
		// Runs on the thread pool executor rather than AsyncTask's default serial one, so tasks
		// already queued there do not delay the load.
		new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				log.info("onPreExecute");
				super.onPreExecute();
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showWaitDialog();
					}
				});
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a background thread and writes the shared issues field, which
				// onPostExecute then reads on the main thread.
				issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
				return null;
			}
			
			
			protected void onPostExecute(Void result) {
				log.info("onPostExecute");
				super.onPostExecute(result);
				// If the fragment was detached during the load, there is no activity, so only the
				// dialog is dismissed and view setup is skipped.
				if (getActivity() == null) {
					dismissWaitDialog();
					return;
				}
				// Empty-state visibility is decided before the tabs are built, from the number of
				// categories.
				updateNoContentLabel();
				initTabs(v);
				// With a single category the bar stays hidden, as set in onCreateView, even though
				// initTabs gave it an adapter and selected its tab.
				if (getTabs().size()>1) {
					categoryBar.setVisibility(View.VISIBLE);
				}
				dismissWaitDialog();
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();

		log.verb("onResume");
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setLogo(R.drawable.transparent_bg_resource);
		actionBar.setTitle(R.string.archive_pages_title);
		
		registerReceivers(getActivity());
		
		// Records an open of the archive section on every resume.
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
		
	}

	@Override
	public void onPause() {
		log.verb("onPause");
		
		// Unregisters with the activity that onResume used to register.
		unregisterReceivers(getActivity());
		
		super.onPause();
	}

	private void updateNoContentLabel() {
		// issues.size() counts categories, not issues, so any category counts as content.
		if (issues.size() > 0) {
			text.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
			icon.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getName() {
		return FragmentArchive.class.getSimpleName();
	}
	
	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.ARCHIVE;
	}
	
	

	/**
	 * Synchronized on the fragment together with dismissWaitDialog. Reuses an existing dialog or
	 * else creates one, and the user can cancel it.
	 */
	protected synchronized void showWaitDialog() {
		log.debug("showWaitDialog");
		if (waitDialog==null) {
			waitDialog = new VPWaitDialog(getActivity(), false, null);
		}
		waitDialog.setCancelable(true);
		waitDialog.show();
	}

	/**
	 * Always clears the field, even when the dialog was not showing, so the next showWaitDialog
	 * builds a new dialog for the current activity.
	 */
	protected synchronized void dismissWaitDialog() {
		log.debug("dismissWaitDialog");
		if (waitDialog!=null && waitDialog.isShowing()) {
			log.debug("waitDialog %s showing %s",waitDialog,waitDialog.isShowing());
			waitDialog.dismiss();
		}
		
		waitDialog = null;
	}
	
}
