/*
 * Builds immutable nodes of the kiosk category tree from catalog rows. fromRow turns a categories
 * row, plus a child list the caller has already built, into a node, and the constructor takes the
 * same values directly. Position is narrowed from the stored Long to an Integer. The magazine
 * position is filled only for rows that carry a magazine id. The node keeps the given child list
 * itself rather than a copy, so the tree is put together bottom-up and read through the
 * ICategoryItem getters.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource.TableCategories;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;

import java.util.List;
import java.util.Map;

/**
 * A node of the category tree: a category ("category", with magazine children) or a magazine
 * ("magazine", with its magazine id and its position in the category).
 */
public class CategoryWrapper implements ICategoryItem {

    private final Long id;
    private final Long parentId;
    private final String type;
    private final String name;
    private final Integer position;
    private final String magazineId;
    private final Integer magazinePosition;
    private final List<ICategoryItem> childs;

    /**
     * Builds a node from a categories row; a magazine row's position is also its magazine
     * position.
     */
    public static CategoryWrapper fromRow(Map<String, Object> row, List<ICategoryItem> childs) {
        // The position column must hold a Long or be absent; any other stored type fails the cast
        // with a ClassCastException.
        Long position = (Long) row.get(TableCategories.CN_POSITION);
        String magazineId = (String) row.get(TableCategories.CN_MAGAZINE_ID);
        // A null position stays null. intValue keeps only the low 32 bits, so only values in int
        // range come through unchanged.
        Integer intPosition = position != null ? Integer.valueOf(position.intValue()) : null;
        // For example, a row with position 4 and magazine id "m7" gives position 4 and
        // magazinePosition 4. A category row with position 4 and no magazine id gives position 4
        // and magazinePosition null.
        return new CategoryWrapper((Long) row.get(TableCategories.CN_ID), (Long) row.get(TableCategories.CN_PARENT_ID),
                (String) row.get(TableCategories.CN_TYPE), (String) row.get(TableCategories.CN_NAME), intPosition, magazineId,
                magazineId != null ? intPosition : null, childs);
    }

    public CategoryWrapper(Long id, Long parentId, String type, String name, Integer position, String magazineId,
                           Integer magazinePosition, List<ICategoryItem> childs) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.position = position;
        this.magazineId = magazineId;
        this.magazinePosition = magazinePosition;
        // The caller's list is stored by reference, so adding to it after construction also
        // changes this node's children.
        this.childs = childs;
    }

    @Override
    public List<ICategoryItem> getChilds() {
        // Returns the stored list itself, which callers can modify.
        return childs;
    }

    @Override
    public String getCategoryName() {
        return name;
    }

    @Override
    public String getMagazineId() {
        return magazineId;
    }

    @Override
    public String toString() {
        return String.format("Category(%s,%s,%s,%s,%s,%s,%s)", id, parentId, type, name, position, magazineId, magazinePosition);
    }
}
