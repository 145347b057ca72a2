package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import java.util.List;

/**
 * A node of the kiosk category tree: a category, whose children are magazine nodes.
 */
public interface ICategoryItem {

    List<ICategoryItem> getChilds();

    String getCategoryName();

    /**
     * @return the magazine id of a magazine node, null for a category
     */
    String getMagazineId();
}
