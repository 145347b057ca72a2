/*
 * Reads the per-orientation page counts of an issue row, converting each stored number to an int
 * through CatalogItemWrapper.number.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource.TableIssues;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;

import java.util.Map;

/**
 * The reader columns of an issue row.
 */
public class IssueReaderPropertiesWrapper implements IIssueReaderProperties {

    private final Map<String, Object> map;

    public IssueReaderPropertiesWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public int getNumPagesPortrait() {
        // The (int) cast turns whatever number CatalogItemWrapper.number returns into the int that
        // the interface needs.
        return (int) CatalogItemWrapper.number(map.get(TableIssues.CN_NUM_PAGES_PORTRAIT));
    }

    @Override
    public int getNumPagesLandscape() {
        return (int) CatalogItemWrapper.number(map.get(TableIssues.CN_NUM_PAGES_LANDSCAPE));
    }
}
