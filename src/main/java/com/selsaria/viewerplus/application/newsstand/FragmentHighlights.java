/*
 * Shows the catalog's highlighted issues in a tabbed list. getHighlightedIssues returns a map
 * whose keys become tabs in the category bar, and the chosen tab's items fill the ListView through
 * a HighlightsItemsAdapter. onCreateView finds the views, loads the map and builds the tabs;
 * onResume loads the map again, brings the saved tab index into range, rebuilds the tabs and
 * decides whether the empty-state views and the bar show. The map, the views and position are
 * shared fields, so the views found in onCreateView must exist before the tab and empty-state
 * helpers run.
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
import com.selsaria.viewerplus.application.newsstand.saveditem.HighlightsItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentHighlights extends VPFragment {

    private final static Logger log = LoggerFactory.getLogger(FragmentHighlights.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    private ListView pagesView;
    private TextView text;
    private ImageView icon;
    /**
     * Tab key to highlighted items, loaded from the catalog in onCreateView and onResume.
     */
    private Map<String, List<ICatalogItem>> issues;
    private TextView label;
    private HorizontalListView categoryBar;
    /**
     * Selected tab index, set by the listener and clamped below the tab count before it is used.
     */
    int position = 0;

    /**
     * Builds a tab per map key, in keySet() order, with the key as both arguments; each call
     * returns a new list, so lookups by index rely on the key order staying stable.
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
     * With keys present, this sets the bar's adapter and listener, selects the clamped index and
     * loads its items; with none it just hides the bar.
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
			
				// The key is found again through getTabs when the click happens, against the map
				// then held in issues.
				pagesView.setAdapter(new HighlightsItemsAdapter(getActivity(), 0, issues.get(getTabs().get(position).getTag())));
				categoryBar.setSelection(position);
				// The outer field needs qualifying because the parameter of the same name hides
				// it.
				FragmentHighlights.this.position = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
    		   
    	   });
           
           // Guards against a smaller key count: position 4 with three tabs becomes 2.
           if (position >= tabList.size()) {
               position = tabList.size() - 1;
           }
           categoryBar.setSelection(position);
           
           // Loads the chosen tab's items at once, without waiting for a selection event.
           pagesView.setAdapter(new HighlightsItemsAdapter(getActivity(), 0, issues.get(getTabs().get(position).getTag())));
           
    	} else {
    		categoryBar.setVisibility(View.GONE);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment is retained, so position survives the view being recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_saved_pages, container,
                false);

        pagesView = (ListView) v.findViewById(R.id.saved_items);

        icon = (ImageView) v.findViewById(R.id.saved_pages_no_content_title);
        text = (TextView) v.findViewById(R.id.saved_pages_no_content_text);
        label = (TextView) v.findViewById(R.id.saved_pages_no_content_label);

        categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);
        
        /*
         * Check if there are highlighted issues
         */
        issues = VPApplication.getInstance()
                .getCatalogManager().getCatalog()
                .getHighlightedIssues();
    	
        icon.setImageResource(R.drawable.icon_nocontent_marker);
        text.setText(R.string.no_content_highlight_text);
        label.setText(R.string.no_content_highlight_label);

        // Called only once issues is set, since it decides visibility from issues.size().
        updateNoContentLabel();
        
        initTabs();
        
        // With exactly one tab the bar is hidden; initTabs has already hidden it when there are no
        // tabs.
        if (getTabs().size() <= 1) {
            categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);
            categoryBar.setVisibility(View.GONE);
        }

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
        actionBar.setTitle(R.string.highlighted_pages_title);
        
        // Fetched afresh on resume so highlights changed elsewhere appear.
        issues = VPApplication.getInstance()
                .getCatalogManager().getCatalog()
                .getHighlightedIssues();
        
        log.info("issues size " + issues.size());

        
        // An empty map gets an adapter over an empty list, clearing rows from the earlier load.
        if (issues != null && issues.size() == 0) {
            pagesView.setAdapter(new HighlightsItemsAdapter(getView()
                    .getContext(), new TextView(getView().getContext())
                    .getId(), new ArrayList<ICatalogItem>()));
        } else if (issues != null) {
            // Pull the saved index back to the last key if the map shrank, e.g. position 2 with
            // two keys becomes 1.
            if(position >= issues.size()){
            	position = issues.size() - 1;
            }
            pagesView.setAdapter(new HighlightsItemsAdapter(getView()
                    .getContext(), new TextView(getView().getContext())
                    .getId(), issues.get(getTabs().get(position).tag)));
        }

        updateNoContentLabel();
        // Rebuilds tabs and the list adapter for the reloaded map and the clamped position.
        initTabs();
        
        // Key count and tab count match, so the bar stays visible only with two or more tabs.
        if(issues.size() <= 1) {
			   categoryBar.setVisibility(View.GONE);
		} else {
			   categoryBar.setVisibility(View.VISIBLE);
		}
        
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());


    }

    @Override
    public void onPause() {
        super.onPause();
        log.verb("onPause");
    }


    /**
     * The three empty-state views are shown together for an empty map and hidden together when it
     * has any key.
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
        return FragmentHighlights.class.getSimpleName();
    }
    
    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.HIGHLIGHTS;
    }
}
