package com.selsaria.viewerplus.application.viewer.richtext;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.viewer.notes.AbstractFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick which article to read when the shown pages hold several (extras ISSUE_ID and
 * ARTICLE_IDS), then opens the rich text activity on it. The rich text result goes back to the
 * caller. With no article it just says there is nothing to read.
 */
public class ReadArticleFlowActivity extends AbstractFlowActivity {

    private static final Logger log = LoggerFactory.getLogger(ReadArticleFlowActivity.class);

    public static final String ISSUE_ID = "issueId";
    public static final String ARTICLE_IDS = "articleIds";

    private Long issueId;
    private final List<IArticle> articles = new ArrayList<IArticle>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueId = getIntent().getLongExtra(ISSUE_ID, 0);
        long[] articleIds = getIntent().getLongArrayExtra(ARTICLE_IDS);

        // Keeps the order of the ids, which follows the pages.
        if (articleIds != null && articleIds.length > 0) {
            List<IArticle> issueArticles = VPApplication.getInstance().getIssueManager().getIssue().getArticles(issueId);
            for (long articleId : articleIds) {
                for (IArticle article : issueArticles) {
                    if (articleId == article.getId()) {
                        articles.add(article);
                        break;
                    }
                }
            }
        }
        log.debug("articles to choose from: " + articles.size());

        createContentView();
    }

    private void openArticle(IArticle article) {
        Intent intent = new Intent(this, VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());
        intent.putExtra("RICHTEXT_ISSUE_ID", article.getIssueId());
        intent.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
        // The caller started this activity for a result: the rich text activity answers it.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    private void createContentView() {
        LinearLayout dialog = setDialogContentView();
        TextView title = new TextView(this);
        title.setText(articles.isEmpty() ? "No article text for these pages" : "Choose an article");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Color.BLACK);
        title.setPadding(dp(16), dp(16), dp(16), dp(16));
        dialog.addView(title);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<IArticle>(this, android.R.layout.simple_list_item_2, android.R.id.text1, articles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                IArticle article = getItem(position);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text1.setText(article.getTitle());
                text1.setTextColor(Color.BLACK);
                String author = article.getAuthor();
                text2.setText(author != null && author.length() > 0 ? author : article.getTeaser());
                text2.setTextColor(Color.DKGRAY);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openArticle(articles.get(position));
            }
        });
        dialog.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
