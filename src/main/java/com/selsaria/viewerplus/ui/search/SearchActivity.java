/*
 * Full-text search over one issue's page text, shown as a query field, a message line and a result
 * list. onCreate picks the issue id and builds the views. Each search cancels the previous
 * SearchTask and starts a new one. The task reads the search data file and matches entries against
 * the query in findInSearchData. The snippet helper then cuts the text around each match, and
 * showResults fills the adapter. Tapping a result sends its page back to the caller and closes the
 * activity.
 */
package com.selsaria.viewerplus.ui.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds a word in the text of the pages of an issue and lists the pages that hold it, with a
 * piece of the text around it. A tap returns RESULT_OK with the 0-based "pagePosition".
 *
 * The text comes from the issue search data (unzipped into the issue databases folder): the file
 * terms.json, an array of {"page": 1-based page, "text": "text of the page"}. An empty query is
 * refused.
 */
public class SearchActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(SearchActivity.class);

    /**
     * Read as a Serializable Long. When it is absent, the id of the issue open in the issue
     * manager is used.
     */
    public static final String EXTRA_ISSUE_ID = "issueId";
    static final String SEARCH_DATA_FILE = "terms.json";
    /**
     * Number of characters kept on each side of a match in a snippet.
     */
    private static final int SNIPPET_CONTEXT = 40;

    private long mIssueId;
    private EditText mQueryText;
    private TextView mMessage;
    private ArrayAdapter<Result> mAdapter;
    /**
     * The search in flight, if any. It is cancelled when a new search starts and in onDestroy.
     */
    private SearchTask mTask;

    /** A page that holds the query. */
    static class Result {
        /**
         * Page number as it appears in the search data, which is 1-based.
         */
        final int page;
        /**
         * Text shown after the "page" string: the page's own label when a matching IPage exists,
         * otherwise the number.
         */
        final String label;
        /**
         * Text around the match, with the match in bold.
         */
        final CharSequence snippet;

        Result(int page, String label, CharSequence snippet) {
            this.page = page;
            this.label = label;
            this.snippet = snippet;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        // The extra is read as a Long so that a missing extra gives null and the fallback can
        // apply.
        Long issueId = (Long) getIntent().getSerializableExtra(EXTRA_ISSUE_ID);
        mIssueId = issueId != null ? issueId : issue.getCatalogItem().getId();

        int padding = VPUtilities.dpToPx(this, 12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mQueryText = new EditText(this);
        mQueryText.setSingleLine(true);
        mQueryText.setHint(R.string.search_hint);
        mQueryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action counts as a search, not only IME_ACTION_SEARCH. Returning true
        // consumes it.
        mQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        root.addView(mQueryText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mMessage = new TextView(this);
        mMessage.setPadding(0, padding, 0, padding);
        mMessage.setVisibility(View.GONE);
        root.addView(mMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(this);
        // Resource id 0 is never inflated, because getView is overridden to build rows through
        // getResultView.
        mAdapter = new ArrayAdapter<Result>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getResultView(getItem(position), convertView);
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // Converts the 1-based page to the 0-based position the reader expects. For
                // example, page 3 is returned as position 2.
                result.putExtra(ReaderActivity.EXTRA_INTENT_PAGE_POSITION, mAdapter.getItem(position).page - 1);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // Height 0 with weight 1 lets the list take all the space left under the query field and
        // the message.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just finishes. No setResult is made on that path, so
        // the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void search(String query) {
        String trimmed = query.trim();
        // Only a query of spaces or nothing is refused. It gets an error on the field and no task
        // is started.
        if (trimmed.length() == 0) {
            mQueryText.setError(getString(R.string.search_empty_query));
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mQueryText.getWindowToken(), 0);
        // A cancelled AsyncTask skips onPostExecute, so results of an older query cannot replace
        // those of the newer one.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new SearchTask(mIssueId, trimmed);
        mTask.execute();
    }

    private View getResultView(Result result, View convertView) {
        // Rows are plain TextViews, so any recycled TextView is reused and padding and size are
        // set again each time.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(this);
        int padding = VPUtilities.dpToPx(this, 8);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The page line is made bold with a span. The snippet's own bold match follows on the next
        // line.
        SpannableString title = new SpannableString(getString(R.string.page) + " " + result.label);
        title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(title);
        view.append("\n");
        view.append(result.snippet);
        return view;
    }

    private void showResults(List<Result> results) {
        mAdapter.clear();
        mAdapter.addAll(results);
        // The message is shown only for zero results. A missing or unreadable data file also ends
        // here, because those paths return an empty list.
        if (results.isEmpty()) {
            mMessage.setText(R.string.search_no_results);
            mMessage.setVisibility(View.VISIBLE);
        } else {
            mMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The pages whose text holds the query, ignoring case, in page order.
     */
    static List<Result> findInSearchData(File searchData, String query, List<IPage> pages) throws IOException, JSONException {
        // A missing file is not an error: the result is empty, the same as a search with no
        // matches.
        List<Result> results = new ArrayList<Result>();
        if (!searchData.isFile()) {
            log.warn("no search data: " + searchData);
            return results;
        }
        JSONArray entries = new JSONArray(VPUtilities.inputStreamToString(new FileInputStream(searchData)));
        // Both the query and each page text are lowercased with the default locale, which makes
        // the match case-insensitive.
        String needle = query.toLowerCase(Locale.getDefault());
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String text = entry.optString("text", "");
            // Only the first match in a page is used, so each entry gives at most one result.
            int index = text.toLowerCase(Locale.getDefault()).indexOf(needle);
            // An entry without "text" is read as "", which never holds the non-empty trimmed
            // query.
            if (index < 0) {
                continue;
            }
            int page = entry.optInt("page", 0);
            // An entry with no "page" or a page below 1 is skipped, so every result has a page of
            // at least 1.
            if (page < 1) {
                continue;
            }
            String label = String.valueOf(page);
            if (pages != null) {
                // The page number is compared with each IPage's getPosition(). The first match
                // supplies the label, and no match leaves the number as the label.
                for (IPage p : pages) {
                    if (p.getPosition() == page) {
                        label = String.valueOf(p.getLabel());
                        break;
                    }
                }
            }
            results.add(new Result(page, label, snippet(text, index, needle.length())));
        }
        return results;
    }

    private static CharSequence snippet(String text, int index, int length) {
        // Example: a 200-character text with a match of length 5 at index 100 keeps characters 60
        // to 145 and adds an ellipsis on both sides. A match at index 10 starts at 0 with no
        // leading ellipsis.
        int start = Math.max(0, index - SNIPPET_CONTEXT);
        int end = Math.min(text.length(), index + length + SNIPPET_CONTEXT);
        String prefix = start > 0 ? "…" : "";
        String suffix = end < text.length() ? "…" : "";
        // Replacing characters one for one keeps the length, so the offsets computed from index
        // still point at the match.
        SpannableString s = new SpannableString(prefix + text.substring(start, end).replace('\n', ' ') + suffix);
        // For the first example above: 1 (the ellipsis) + 100 − 60 = 41, so characters 41 to 46
        // are bold.
        int from = prefix.length() + index - start;
        s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), from, from + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    private class SearchTask extends AsyncTask<Void, Void, List<Result>> {
        /**
         * The issue id and query are copied when the task is made, so a later change in the
         * activity does not affect a task already running.
         */
        private final long issueId;
        private final String query;

        SearchTask(long issueId, String query) {
            this.issueId = issueId;
            this.query = query;
        }

        @Override
        protected List<Result> doInBackground(Void... params) {
            File dir = VPApplication.getInstance().getFileManager().getIssueDatabasesDir(issueId);
            // Pages come from the issue open in the issue manager, fetched with the searched id.
            // findInSearchData accepts null here and then labels by number.
            List<IPage> pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
            try {
                return findInSearchData(new File(dir, SEARCH_DATA_FILE), query, pages);
            } catch (IOException e) {
                log.warn("cannot read search data: " + e);
            } catch (JSONException e) {
                log.warn("bad search data: " + e);
            }
            // Read and parse errors are only logged. The user sees the same "no results" message
            // as for a search with no matches.
            return new ArrayList<Result>();
        }

        @Override
        protected void onPostExecute(List<Result> results) {
            log.debug("search '" + query + "': " + results.size() + " pages");
            showResults(results);
        }
    }
}
