/*
 * Shows the catalog's binded issues as a tabbed list. Each key of the map from getBindedIssues
 * becomes one tab in the horizontal category bar, and the chosen tab's item list fills the
 * ListView through a BindedItemsAdapter. onCreateView finds the views, loads the map and builds
 * the tabs; onResume reloads the map, pulls the remembered tab index back into range, rebuilds the
 * tabs and sets whether the empty-state views and the bar are shown. The map, the view references
 * and the selected index are fields shared by the lifecycle methods, the tab builder and the
 * selection listener, so the views must be found before initTabs or updateNoContentLabel runs.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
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
import com.selsaria.viewerplus.application.newsstand.saveditem.BindedItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentBinder extends VPFragment {
	
	private final static Logger log = LoggerFactory.getLogger(FragmentBinder.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	private ListView mIssueListView;
	private TypefacedTextView text;
	private ImageView icon;
	/**
	 * Tab key to item list; reloaded in onCreateView and onResume and read by getTabs, the
	 * selection listener and the empty-state check.
	 */
	private Map<String, List<ICatalogItem>> issues;
	private TypefacedTextView label;
	private HorizontalListView categoryBar;
    /**
     * Index of the selected tab, written by the selection listener and pulled back below the tab
     * count by onResume and initTabs.
     */
    int position = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.verb("onCreate");
		setHasOptionsMenu(true);
		// The instance is retained across configuration changes, so position outlives the
		// recreated view.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log.verb("onCreateView");
		View v = inflater.inflate(R.layout.fragment_saved_pages, container,
				false);

		mIssueListView = (ListView) v.findViewById(R.id.saved_items);

		icon = (ImageView) v.findViewById(R.id.saved_pages_no_content_title);
		text = (TypefacedTextView) v
				.findViewById(R.id.saved_pages_no_content_text);
		label = (TypefacedTextView) v
				.findViewById(R.id.saved_pages_no_content_label);
		
		categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);

		issues = VPApplication.getInstance().getCatalogManager().getCatalog()
				.getBindedIssues();

		icon.setImageResource(R.drawable.icon_nocontent_binder);
		text.setText(R.string.no_content_binder_text);
		label.setText(R.string.no_content_binder_label);

		// Must follow the map load, since it reads issues.size() to choose between the empty-state
		// views and the list.
		updateNoContentLabel();
		
		initTabs();
		
		// A single key gives a single tab, so the bar is hidden; with no keys initTabs has already
		// hidden it.
		if (getTabs().size() <= 1) {
			categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);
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
		actionBar.setTitle(R.string.binded_pages_title);
	
	      // Reloaded on each resume, so catalog changes made while this screen was away are shown.
	      issues = VPApplication.getInstance().getCatalogManager().getCatalog()
           .getBindedIssues();

          if (issues != null && issues.size() == 0) {
               mIssueListView.setAdapter(new BindedItemsAdapter(getView()
                       .getContext(), new TextView(getView().getContext())
                       .getId(), new ArrayList<ICatalogItem>()));
          } else if (issues != null) {
          	// Clamp the remembered tab to the new key count: position 3 with two keys becomes 1,
          	// the last tab.
          	if(position >= issues.size()) {
          		position = issues.size() - 1;
          	}
               // The index becomes a map key through getTabs, whose order follows issues.keySet().
               mIssueListView.setAdapter(new BindedItemsAdapter(getView()
                       .getContext(), new TextView(getView().getContext())
                       .getId(), issues.get(getTabs().get(position).tag)));
          }

          updateNoContentLabel();
          // Replaces the tab adapter and listener for the reloaded map and sets the list adapter
          // again for the clamped position.
          initTabs();
          
          // Map size equals the tab count, so the bar shows only with two or more tabs, matching
          // the check in onCreateView.
          if(issues.size() <= 1) {
			   categoryBar.setVisibility(View.GONE);
		} else {
			   categoryBar.setVisibility(View.VISIBLE);
		}
          
          VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}

	@Override
	public void onPause() {
		log.verb("onPause");
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		log.verb("onAttach");
		super.onAttach(activity);
	}
	
	/**
	 * One tab per map key, with the key passed as both arguments, in keySet() order; callers index
	 * into a new list on every call, so positions match keys only while that order holds.
	 */
	protected List<VPTab> getTabs() {
        List<VPTab> tabs = new ArrayList<VPTab>();
        for (String s : issues.keySet()) {
               VPTab t = new VPTab(s, s);
               tabs.add(t);
        }
         return tabs;
   }
	
	 /**
	  * Fills the bar from the current keys, wires selection to swap the list adapter and record
	  * the index, then selects the clamped index and shows its items; with no keys it only hides
	  * the bar.
	  */
	 private void initTabs() {
    	List<VPTab> tabList = getTabs();
    	if (tabList.size() > 0) {

    	   categoryBar.setAllowItemSelection(true);
           categoryBar.setForceChildreHeightToFillParent(true);
           categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
           
           categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// The key is looked up through getTabs at click time, so the map currently held in
				// issues is used.
				mIssueListView.setAdapter(new BindedItemsAdapter(getActivity(), 0, issues.get(getTabs().get(position).getTag())));
				categoryBar.setSelection(position);
				// Qualified because the parameter named position shadows the field.
				FragmentBinder.this.position = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
    		   
    	   });
           
           if (position >= tabList.size()) {
               position = tabList.size() - 1;
           }
           categoryBar.setSelection(position);
           
           mIssueListView.setAdapter(new BindedItemsAdapter(getActivity(), 0, issues.get(getTabs().get(position).getTag())));
           
    	} else {
    		categoryBar.setVisibility(View.GONE);
    	}
    }

	/**
	 * Shows the three empty-state views together only when the map has no keys and hides them
	 * otherwise.
	 */
	private void updateNoContentLabel() {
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
		return FragmentBinder.class.getSimpleName();
	}
	
	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.BINDER;
	}
}
