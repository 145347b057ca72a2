package com.selsaria.viewerplus.core;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;

import java.util.List;

/**
 * Implemented by the activity hosting FragmentNewsstand: it supplies the catalog sections to show
 * and the action bar label (null for the newsstand logo).
 */
public interface FragmentNewsstandConfigurator {

    List<ICatalogKey> injectCatalogKeys();

    String getActionBarLabel();
}
