/*
 * Shows the catalog's bookmarked issues as tabs over a list. getBookmarkedIssues returns a map
 * whose keys become tabs in the horizontal bar; choosing a tab fills the ListView with that key's
 * items through a BookmarkItemsAdapter. onCreateView finds the views, loads the map and runs
 * initTabs; onResume reloads the map, clamps the remembered tab, rebuilds the tabs and updates the
 * empty-state views and the bar's visibility. The view references, the map and lastTabSelected are
 * fields shared by these methods and the selection listener, so onCreateView has to run before
 * onResume touches the views.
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
import com.selsaria.viewerplus.application.newsstand.saveditem.BookmarkItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentBookmark extends VPFragment {

   private final static Logger log = LoggerFactory.getLogger(FragmentBookmark.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

     private ListView mIssueListView;
     private TextView mText;
     private ImageView mIcon;
     /**
      * Tab key to bookmarked items, replaced from the catalog in onCreateView and onResume.
      */
     private Map<String, List<ICatalogItem>> mIssueList;
     private TextView mLabel;
     private HorizontalListView mIssueTabBar;
     /**
      * Index of the chosen tab; the listener sets it and initTabs and onResume clamp it to the
      * current count.
      */
     private int lastTabSelected = 0;
     /**
      * Set to the tab count on each initTabs call.
      */
     private int lastTabListSize = 0;


     @Override
     public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           log.verb("onCreate");
           setHasOptionsMenu(true);
           // Retaining the instance keeps lastTabSelected while the view is rebuilt after a
           // configuration change.
           setRetainInstance(true);
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
          log.verb("onCreateView");
           View v = inflater.inflate(R.layout.fragment_saved_pages,
                     container, false);

           mIssueListView = (ListView) v.findViewById(R.id.saved_items);

           mIcon= (ImageView) v
                     .findViewById(R.id.saved_pages_no_content_title);
           mText = (TextView) v
                     .findViewById(R.id.saved_pages_no_content_text);
           mLabel = (TextView) v
                     .findViewById(R.id.saved_pages_no_content_label);

           mIssueTabBar = (HorizontalListView) v.findViewById(R.id.category_bar);

           /*
            * Check if there are bookmarked issues
            */
           mIssueList = VPApplication.getInstance().getCatalogManager()
                     .getCatalog().getBookmarkedIssues();
           mIcon.setImageResource(R.drawable.icon_nocontent_bookmark);
           mText.setText(R.string.no_content_bookmark_text);
           mLabel.setText(R.string.no_content_bookmark_label);
           
           // Runs after the map is loaded because it checks mIssueList.size() to decide whether
           // the empty-state views show.
           updateNoContentLabel();
           
           initTabs();

          // Hide the bar when there is only one tab; initTabs already hides it when there are
          // none.
          if (getTabs().size() <= 1) {
               mIssueTabBar = (HorizontalListView) v.findViewById(R.id.category_bar);
               mIssueTabBar.setVisibility(View.GONE);
          }

           return v;
     }

     @Override
     public void onResume() {
           super.onResume();
           log.verb("onResume");
           ActionBar actionBar = getActivity().getActionBar();
           actionBar.setLogo(R.drawable.transparent_bg_resource);
           actionBar.setTitle(R.string.bookmarked_pages_title);

           mIssueList = VPApplication.getInstance().getCatalogManager()
                     .getCatalog().getBookmarkedIssues();

          // The size is boxed into an Object array to fill the %d placeholder.
          log.debug("There are %d issues with bookmark", new Object[]{mIssueList.size()});

          // An empty map gets an adapter over an empty list so the ListView shows no stale rows
          // from before.
          if (mIssueList != null && mIssueList.size() == 0) {
               mIssueListView.setAdapter(new BindedItemsAdapter(getView()
                         .getContext(), new TextView(getView().getContext())
                         .getId(), new ArrayList<ICatalogItem>()));
           } else if (mIssueList != null) {
               // Clamp to the last tab when keys were removed: with lastTabSelected 2 and one key
               // left it becomes 0.
               if(lastTabSelected >= mIssueList.size()) {
                    lastTabSelected = mIssueList.size() - 1;
               }
               // This adapter is replaced with a BookmarkItemsAdapter by initTabs below whenever
               // there is at least one key.
               mIssueListView.setAdapter(new BindedItemsAdapter(getView()
                         .getContext(), new TextView(getView().getContext())
                         .getId(), mIssueList.get(getTabs().get(lastTabSelected).tag)));
           }

           updateNoContentLabel();
           // Rebuilds the tab adapter, the listener and the list adapter against the reloaded map.
           initTabs();

          // The key count equals the tab count, so the bar is visible only when there are at least
          // two tabs.
          if(mIssueList.size() <= 1) {
                mIssueTabBar.setVisibility(View.GONE);
          } else {
                mIssueTabBar.setVisibility(View.VISIBLE);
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

     private void initTabs() {
           // Held final so the listener resolves positions against this same list instead of
           // building a new one per click.
           final List<VPTab> tabList = getTabs();
           lastTabListSize = tabList.size();
           if (tabList.size() > 0) {
           

                mIssueTabBar.setAllowItemSelection(true);
                mIssueTabBar.setForceChildreHeightToFillParent(true);
                mIssueTabBar.setAdapter(new SavedPagesTabsAdapter(tabList));
                
                // Each selection swaps the list adapter to that tab's items and remembers the
                // index for the next resume.
                mIssueTabBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
     
               @Override
               public void onItemSelected(AdapterView<?> arg0, View arg1,
                         int position, long arg3) {
                    
                    mIssueListView.setAdapter(new BookmarkItemsAdapter(getActivity(), 0, mIssueList.get(tabList.get(position).getTag())));
                    mIssueTabBar.setSelection(position);
                    lastTabSelected = position;
               }
     
               @Override
               public void onNothingSelected(AdapterView<?> arg0) {
               }
                
           });
                
                // The count may have shrunk since the index was saved, so it is pulled back to the
                // last tab before use.
                if (lastTabSelected >= tabList.size()) {
                     lastTabSelected = tabList.size() - 1;
                }
                mIssueTabBar.setSelection(lastTabSelected);
                
                // Shows the clamped tab's items straight away rather than waiting for a selection
                // callback.
                mIssueListView.setAdapter(new BookmarkItemsAdapter(getActivity(), 0, mIssueList.get(tabList.get(lastTabSelected).getTag())));
                
           } else {
                mIssueTabBar.setVisibility(View.GONE);
           }
     }

     /**
      * The icon, text and label are shown together only for an empty map and hidden together
      * otherwise.
      */
     private void updateNoContentLabel() {
           if (mIssueList.size() > 0) {
                mText.setVisibility(View.GONE);
                mIcon.setVisibility(View.GONE);
                mLabel.setVisibility(View.GONE);
           } else {
                mText.setVisibility(View.VISIBLE);
                  mIcon.setVisibility(View.VISIBLE);
                  mLabel.setVisibility(View.VISIBLE);
           }

     }

     /**
      * Makes one tab per bookmark key, passing the key as both arguments, in the map's keySet()
      * order; tab index n therefore maps to the nth key of that iteration.
      */
     protected List<VPTab> getTabs() {
          List<VPTab> tabs = new ArrayList<VPTab>();
          for (String s : mIssueList.keySet()) {
                VPTab t = new VPTab(s, s);
                tabs.add(t);
          }
           return tabs;
    }

     @Override
     public String getName() {
          return FragmentBookmark.class.getSimpleName();
     }

     @Override
     public VPAppSection getSectionName() {
          return VPAppSection.BOOKMARKS;
     }
}
