/*
 * Lists the catalog's annotated issues grouped by key, with one tab per key in a horizontal
 * category bar. Picking a tab replaces the list adapter with a NotesItemsAdapter over that key's
 * issues. The map is reloaded in onCreateView and again in onResume. Each time, the saved tab
 * index is clamped, the empty-state views are updated and the tabs are rebuilt, in that order.
 * Because the instance is retained, the selected index survives configuration changes while the
 * views are recreated.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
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
import com.selsaria.viewerplus.application.newsstand.saveditem.NotesItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Notes screen with the same tab-per-magazine layout as the highlights screen. It is fed by the
 * catalog's annotated-issues map and listed with NotesItemsAdapter.
 */
public class FragmentNotes extends VPFragment {

	private final static Logger log = LoggerFactory.getLogger(FragmentNotes.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	private ListView pagesView;
	private TextView text;
	private ImageView icon;
	private TextView label;
	/**
	 * Maps a key to its annotated issues. Each key becomes one tab whose tag and label are the key
	 * itself. The map is replaced on every onCreateView and onResume.
	 */
	private Map<String, List<ICatalogItem>> issues;
	private HorizontalListView categoryBar;
	/**
	 * Index of the selected tab, kept by the retained instance and clamped in onResume.
	 */
	int position = 0;

	protected List<VPTab> getTabs() {
		List<VPTab> tabs = new ArrayList<VPTab>();
		// Tab order follows the map's key iteration order. The selection listener rebuilds this
		// list and resolves a tab index against it, so both builds must see the same order.
		for (String s : issues.keySet()) {
			tabs.add(new VPTab(s, s));
		}
		return tabs;
	}

	/**
	 * Needs position to be a valid index into the tabs, which the callers ensure by clamping
	 * first. With no tabs it only hides the bar and leaves the list adapter untouched.
	 */
	private void initTabs() {
		List<VPTab> tabList = getTabs();
		if (tabList.size() > 0) {
			categoryBar.setAllowItemSelection(true);
			categoryBar.setForceChildreHeightToFillParent(true);
			categoryBar.setAdapter(new SavedPagesTabsAdapter(tabList));
			categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The index is mapped back to a key through a fresh tab list built from the
					// current map.
					pagesView.setAdapter(new NotesItemsAdapter(getActivity(), 0, issues.get(getTabs().get(position).getTag())));
					categoryBar.setSelection(position);
					// Stored on the fragment so the next rebuild, after a resume or a
					// configuration change, reopens the same tab.
					FragmentNotes.this.position = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// The initial selection and list content use the clamped position: a stored 4 with 3
			// magazines has already become 2.
			categoryBar.setSelection(position);
			pagesView.setAdapter(new NotesItemsAdapter(getActivity(), 0, issues.get(tabList.get(position).getTag())));
		} else {
			categoryBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeps the fragment object, and with it position, across configuration changes, while the
		// views are still recreated through onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_saved_pages, container, false);

		pagesView = (ListView) v.findViewById(R.id.saved_items);
		icon = (ImageView) v.findViewById(R.id.saved_pages_no_content_title);
		text = (TextView) v.findViewById(R.id.saved_pages_no_content_text);
		label = (TextView) v.findViewById(R.id.saved_pages_no_content_label);
		categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);

		issues = VPApplication.getInstance().getCatalogManager().getCatalog().getAnnotatedIssues();
		// Clamps only when the map is non-empty. With no issues, position stays as it was, but
		// initTabs then takes its no-tab branch and never reads it.
		if (issues.size() > 0 && position >= issues.size()) {
			position = issues.size() - 1;
		}

		icon.setImageResource(R.drawable.icon_nocontent_bookmark);
		text.setText(R.string.no_content_notes_text);
		label.setText(R.string.no_content_notes_label);

		updateNoContentLabel();
		initTabs();

		// One magazine or none leaves nothing to switch between.
		if (issues.size() <= 1) {
			categoryBar.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		log.verb("onResume");
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setLogo(R.drawable.transparent_bg_resource);
		actionBar.setTitle(R.string.notes_pages_title);

		// Notes may have been added or removed in the reader since the last visit.
		issues = VPApplication.getInstance().getCatalogManager().getCatalog().getAnnotatedIssues();

		// With no issues, initTabs sets no adapter, so an empty one is set here; otherwise the
		// list would keep the adapter and notes from the previous visit.
		if (issues.size() == 0) {
			pagesView.setAdapter(new NotesItemsAdapter(getActivity(), 0, new ArrayList<ICatalogItem>()));
		} else if (position >= issues.size()) {
			position = issues.size() - 1;
		}

		updateNoContentLabel();
		initTabs();

		// Visibility is set both ways because an earlier pass may have hidden the bar when there
		// was at most one magazine.
		if (issues.size() <= 1) {
			categoryBar.setVisibility(View.GONE);
		} else {
			categoryBar.setVisibility(View.VISIBLE);
		}

		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}

	/**
	 * The three no-content views are shown together only when the map is empty, and hidden
	 * otherwise.
	 */
	private void updateNoContentLabel() {
		int visibility = issues.size() > 0 ? View.GONE : View.VISIBLE;
		text.setVisibility(visibility);
		icon.setVisibility(visibility);
		label.setVisibility(visibility);
	}

	@Override
	public String getName() {
		return FragmentNotes.class.getSimpleName();
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.NOTES;
	}
}
