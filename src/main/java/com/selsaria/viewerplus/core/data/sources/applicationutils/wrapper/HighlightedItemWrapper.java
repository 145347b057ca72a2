/*
 * Wraps a highlights row that names an issue, a reference id and a type, and turns it into a title
 * for display. getTitle picks the lookup by type: for an ARTICLE it scans the issue's articles for
 * the matching id and returns its title, and for a PAGE it fetches the page by id and returns its
 * label.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableHighlights;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One (issue, reference, type) row of the highlights table.
 */
public class HighlightedItemWrapper extends RowWrapper implements IHighlightedItem {

    /**
     * One wrapper per row, in row order.
     */
    public static List<IHighlightedItem> wrap(List<Map<String, Object>> rows) {
        List<IHighlightedItem> items = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            items.add(new HighlightedItemWrapper(row));
        }
        return items;
    }

    public HighlightedItemWrapper(Map<String, Object> map) {
        super(map);
    }

    @Override
    public Long getReferenceId() {
        return getLong(TableHighlights.CN_REFERENCE_ID);
    }

    @Override
    public HighlightType getType() {
        // valueOf throws IllegalArgumentException for a stored name that HighlightType does not
        // have, and NullPointerException if the row has no type value.
        return HighlightType.valueOf((String) map.get(TableHighlights.CN_TYPE));
    }

    @Override
    public String getTitle() {
        IssueDataSource issueDataSource = IssueDataSource.getInstance();
        switch (getType()) {
            case ARTICLE:
                List<IArticle> articles = issueDataSource.getArticles(getIssueId());
                if (articles != null) {
                    for (IArticle article : articles) {
                        if (getReferenceId().equals(article.getId())) {
                            return article.getTitle();
                        }
                    }
                }
                // A null article list, or no article with the reference id, gives a null title.
                return null;
            case PAGE:
                IPage page = issueDataSource.getPageForId(getIssueId(), getReferenceId());
                // A missing page gives a null title rather than failing.
                return page != null ? page.getLabel() : null;
            default:
                return null;
        }
    }
}
