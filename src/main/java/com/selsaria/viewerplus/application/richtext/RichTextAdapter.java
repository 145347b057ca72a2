package com.selsaria.viewerplus.application.richtext;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class RichTextAdapter extends PagerAdapter {

    private static final Logger log = LoggerFactory.getLogger(RichTextAdapter.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);


    /**
     * Path inside the app's assets; the template's format specifiers receive the five arguments
     * passed at the String.format call below, in order.
     */
    private static final String RICHTEXT_TEMPLATE_ASSETS_PATH = "richText/richTextTemplate.html";

    /**
     * Kept by reference, not copied, so the page count and positions follow whatever the caller
     * does to this list.
     */
    private List<IArticle> mArticleList;

    /**
     * One-shot anchor: only the first page instantiated after construction receives it, then it is
     * cleared.
     */
    private String fragmentId;
    /**
     * Applied only to views created after it is set; pages already built keep whatever listener
     * they had.
     */
    private RichTextWebView.LoadConfigurationsListener loadConfigurationsListener;


    public RichTextAdapter(List<IArticle> mArticleList, String fragmentId) {
        this.mArticleList = mArticleList;
        this.fragmentId = fragmentId;
    }

    @Override
    public int getCount() {
        return mArticleList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container,final int position) {

        IArticle article = mArticleList.get(position);


        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        RichTextWebView webView = new RichTextWebView(container.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must be attached before loadUrl below, otherwise onPageStarted of this load would miss
        // it.
        if (loadConfigurationsListener != null) {
            webView.setLoadConfigurationListener(loadConfigurationsListener);
        }
        // Highlights are set before loading because the view parses them in onPageFinished to
        // redraw saved markers.
        List<IHighlight> highlights = issueManager.getIssue().getHighlightsForReferenceId(article.getIssueId(), article.getId());
        webView.setHighlights(article.getIssueId(), article.getId(), highlights);
        if (fragmentId != null) {
            webView.setFragmentId(fragmentId);
            // Cleared so later pages built by the pager do not also jump to the same fragment.
            fragmentId = null;
        }

        try {
            String author = article.getAuthor();
            String teaser = article.getTeaser();
            String title = article.getTitle();
            // The literal text "null" is treated like a missing value, so the page never shows the
            // word; the same rule applies to teaser and title.
            if (author == null || author.equals("null")) {
                author = "";
            }
            if (teaser == null || teaser.equals("null")) {
                teaser = "";
            }
            if (title == null || title.equals("null")) {
                title = "";
            }



            // Any IOException from here on skips the rest of the block, leaving the view blank but
            // still added and returned.
            String body = VPUtilities.inputStreamToString(new FileInputStream(fileManager.getIssueArticleFile(article.getIssueId(), article.getId())));
            String htmlTemplate = VPUtilities.inputStreamToString(container.getContext().getAssets().open(RICHTEXT_TEMPLATE_ASSETS_PATH));
            ICatalogManager mCatalogManager = VPApplication.getInstance().getCatalogManager();
            ICatalogItem item = mCatalogManager.getCatalog().getIssue(mCatalogManager.getCurrentAppId(), article.getIssueId());
            htmlTemplate = String.format(htmlTemplate, title, teaser, body, author, item.getLabel().toUpperCase());

            // The page is written next to the issue's article files and loaded from there, so
            // relative references in the body resolve against that directory.
            String webViewBaseUrl = fileManager.getIssueArticlesDir(article.getIssueId()).getAbsolutePath();
            log.debug("Article base url: " + webViewBaseUrl);
            File file = new File(webViewBaseUrl, article.getId() + ".html");
            VPUtilities.writeStringToFile(htmlTemplate, file, true);
            webView.loadUrl("file://" + file.getAbsolutePath());
        }catch (IOException e)
        {
            // The failure is only printed; the empty view is still added below so the pager keeps
            // one view per position.
            e.printStackTrace();
        }



        container.addView(webView);
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The object returned by instantiateItem is the view itself, so identity comparison is
        // enough.
        return view == o;
    }

    public IArticle getArticle(int pos){
        return mArticleList.get(pos);
    }



    public void setLoadConfigurationsListener(RichTextWebView.LoadConfigurationsListener loadConfigurationsListener){ this.loadConfigurationsListener = loadConfigurationsListener; }
}
