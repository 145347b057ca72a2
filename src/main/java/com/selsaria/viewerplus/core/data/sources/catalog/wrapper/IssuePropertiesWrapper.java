/*
 * Wraps issue property rows, each a name/value pair, and folds a list of them into an ordered
 * name-to-value map. Getters read the row map on each call instead of copying values out.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource.TableIssueProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An issue property row of the catalog: a name/value pair of an issue.
 */
public class IssuePropertiesWrapper {

    private final Map<String, Object> map;

    /**
     * Gives one wrapper per row, in row order, each keeping its row map by reference. An empty
     * list gives an empty list.
     */
    public static List<IssuePropertiesWrapper> wrap(List<Map<String, Object>> rows) {
        List<IssuePropertiesWrapper> items = new ArrayList<IssuePropertiesWrapper>();
        for (Map<String, Object> row : rows) {
            items.add(new IssuePropertiesWrapper(row));
        }
        return items;
    }

    /**
     * @return name to value of the given properties; a later name replaces an earlier one
     */
    public static Map<String, String> toMapProperties(List<IssuePropertiesWrapper> properties) {
        // A LinkedHashMap keeps each name in the place it first appeared while taking its last
        // value. For example, (a,1),(b,2),(a,3) gives {a=3, b=2}.
        Map<String, String> mapping = new LinkedHashMap<String, String>();
        for (IssuePropertiesWrapper property : properties) {
            mapping.put(property.getName(), property.getValue());
        }
        return mapping;
    }

    public IssuePropertiesWrapper(Map<String, Object> map) {
        this.map = map;
    }

    public Long getIssueId() {
        return (Long) map.get(TableIssueProperties.CN_ISSUE_ID);
    }

    public String getName() {
        return (String) map.get(TableIssueProperties.CN_NAME);
    }

    public String getValue() {
        return (String) map.get(TableIssueProperties.CN_VALUE);
    }
}
