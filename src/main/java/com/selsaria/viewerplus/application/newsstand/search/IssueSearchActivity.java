/*
 * Shows every issue of the configured app in a grid and narrows it as the user types into a search
 * field held in the action bar's menu item. Typing three or more characters filters the grid
 * adapter by issue label, while shorter text or the clear button restores the full list. The
 * search field and clear button exist only after onCreateOptionsMenu runs, which wires their
 * listeners and the search icon toggling. Every issue card action is forwarded to the
 * application's issue actions controller with this activity as context.
 */
package com.selsaria.viewerplus.application.newsstand.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;
import java.util.Map;

/**
 * Grid of all issues of the configured app, narrowed by the search field placed in the action bar.
 * The cards' actions go to the application's issue actions controller, as in the newsstand.
 */
public class IssueSearchActivity extends Activity implements IIssueActions {

    private final static Logger log = LoggerFactory.getLogger(IssueSearchActivity.class, LogcatWrapper
            .LogcatWrapperMode.FORCE_DISABLED);

    private GridView resultsGridView;
    private IssueSearchResultAdapter adapter;
    private EditText searchText;
    private Button clearBtn;

    private MenuItem mSearchItem = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_issue);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Phones are locked to portrait, while other devices keep free rotation, which is when
        // onConfigurationChanged has work to do.
        if (VPUtilities.isSmartphone() == true) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        resultsGridView = (GridView) findViewById(R.id.results_grid);
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        // The grid starts with the full list fetched for the "_ALL_" section id of the configured
        // app, and the adapter keeps this list as the source for every later search.
        List<ICatalogSectionItem> issues = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(appId, "_ALL_");
        adapter = new IssueSearchResultAdapter(this, 0, issues);

        resultsGridView.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();

        log.verb("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        log.verb("onPause");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this instead of recreating the activity for configuration changes the
        // activity handles itself, so the column count is read again because the resource value
        // can differ per configuration, such as orientation.
        resultsGridView.setNumColumns(getResources().getInteger(R.integer.issue_search_grid_rows));

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.verb("onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.search_actionbar_menu, menu);

        mSearchItem = menu.findItem(R.id.menu_search);
        // The search field lives inside the menu item's action view, so it and clearBtn stay null
        // until the menu has been inflated here.
        searchText = (EditText) mSearchItem.getActionView().findViewById(R.id.search_edittext);
        searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0,0,0);

        clearBtn = (Button) mSearchItem.getActionView().findViewById(R.id.clear_text);

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text already fires onTextChanged, which clears the results, and
                // the explicit clearResults call then restores the full list a second time.
                searchText.setText("");
                clearResults();
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                log.debug("onTextChanged: %s count %d", s, count);

                // Searching starts at three characters: "ab" restores the full list, while "abc"
                // filters it by label.
                if (s.length() > 2) {
                    performSearch(s);
                } else {
                    clearResults();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                log.debug(String.format("beforeTextChanged - Start: %d Count %d After %d", start, count, after));
                // Just before the first character goes into an empty field, the search icon is put
                // back, and afterTextChanged then decides whether it stays.
                if (s.toString().length() == 0 && count == 0 && start == 0) {
                    searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0,0,0);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Show the search icon only while the field is empty
                log.debug("afterTextChanged");
                if (s.toString().length() > 0) {
                    searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0,0,0);
                } else {
                    searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_action_search, 0,0,0);
                }
            }
        });

        return true;
    }

    private void performSearch(CharSequence s) {
        // The adapter takes the query as a String, so the watcher's CharSequence is converted once
        // here.
        adapter.performSearch(s.toString());
    }

    private void clearResults() {
        adapter.clearResults();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Only the home (up) button is handled, and it acts like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();

                break;
        }

        // True is returned for every item, so the event counts as consumed even for ids the switch
        // ignores.
        return true;
    }


    /**
     * Each issue action below hands this activity, the card's view, the app id and the item to the
     * shared controller.
     */
    @Override
    public void readIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().readIssue(this, v, appId, item);
    }

    @Override
    public void deleteIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().deleteIssue(this, v, appId, item);
    }

    @Override
    public void subscribe(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().subscribe(this, v, appId, item);
    }

    @Override
    public void previewIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().previewIssue(this, v, appId, item);
    }

    @Override
    public void showSummary(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().showSummary(this, v, appId, item);
    }

    @Override
    public void downloadIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().downloadIssue(this, v, appId, item);
    }

    @Override
    public void interruptDownload(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().interruptDownload(this, v, appId, item);
    }

    @Override
    public void resumeDownload(View v, String appId, ICatalogItem item) {
        // Resuming is sent as a fresh download request through downloadIssue, so both take the
        // same path in the controller.
        downloadIssue(v, appId, item);
    }

    @Override
    public void purchaseIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().purchaseIssue(this, v, appId, item);
    }

    @Override
    public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> mapParameters) {
        VPApplication.getInstance().getIssueActionsController().showMonohead(this, v, appId, item, mapParameters);
    }
}
