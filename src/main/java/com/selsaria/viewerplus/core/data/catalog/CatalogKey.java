/*
 * Describes one catalog section: its label, app id, section id, magazine ids, display flags and
 * extra properties, all set once by the constructor in final fields. Equality and hash use only
 * the app id and section id, so the key serves in maps and sets even when labels or flags differ.
 */
package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;

import java.util.Arrays;
import java.util.Map;

/**
 * Key of a catalog section. Two keys are equal when app id and section id are equal.
 */
public class CatalogKey implements ICatalogKey {

    private final String label;
    private final String appId;
    private final String sectionId;
    private final String[] magazineIds;
    private final boolean singleView;
    private final boolean selectedAtStartUp;
    private final boolean mainItemAtStartUp;
    private final Map<String, String> properties;

    public CatalogKey(String label, String appId, String sectionId, String[] magazineIds, boolean singleView,
                      boolean selectedAtStartUp, boolean mainItemAtStartUp, Map<String, String> properties) {
        this.label = label;
        this.appId = appId;
        this.sectionId = sectionId;
        // The array and the property map are stored as given and not copied, so later changes by
        // the caller show through the getters.
        this.magazineIds = magazineIds;
        this.singleView = singleView;
        this.selectedAtStartUp = selectedAtStartUp;
        this.mainItemAtStartUp = mainItemAtStartUp;
        this.properties = properties;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getSectionId() {
        return sectionId;
    }

    @Override
    public String[] getMagazineIds() {
        return magazineIds;
    }

    @Override
    public boolean isSingleView() {
        return singleView;
    }

    @Override
    public boolean isSelectedAtStartUp() {
        return selectedAtStartUp;
    }

    @Override
    public boolean mainItemAtStartUp() {
        return mainItemAtStartUp;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CatalogKey)) {
            return false;
        }
        CatalogKey other = (CatalogKey) o;
        // Label, magazine ids, flags and properties are ignored, so two keys for the same app and
        // section with different labels are equal. The instanceof check also admits subclasses.
        return equal(appId, other.appId) && equal(sectionId, other.sectionId);
    }

    private static boolean equal(Object a, Object b) {
        // Compares nulls: two nulls are equal, and a null and a non-null value are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal keys get equal hashes;
        // Arrays.hashCode counts a null field as 0.
        return Arrays.hashCode(new Object[]{appId, sectionId});
    }

    /**
     * The label: keys are shown as is by ArrayAdapters.
     */
    @Override
    public String toString() {
        return label;
    }
}
