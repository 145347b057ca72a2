/*
 * Presents magazine rows of the catalog as IMagazine. The static wrap turns query rows into
 * wrappers, and the getters read the id and name columns straight from the row map on each call.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource.TableMagazines;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A magazine row of the catalog.
 */
public class MagazineWrapper implements IMagazine {

    private final Map<String, Object> map;

    /**
     * Keeps row order and creates exactly one wrapper per row. Each wrapper holds its row map by
     * reference, so the result is typed as the interface.
     */
    public static List<IMagazine> wrap(List<Map<String, Object>> rows) {
        List<IMagazine> items = new ArrayList<IMagazine>();
        for (Map<String, Object> row : rows) {
            items.add(new MagazineWrapper(row));
        }
        return items;
    }

    public MagazineWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public String getId() {
        return (String) map.get(TableMagazines.CN_ID);
    }

    @Override
    public String getName() {
        return (String) map.get(TableMagazines.CN_NAME);
    }

    @Override
    public String toString() {
        // Goes through the getters, so a missing column prints as "null".
        return String.format("Magazine(%s,%s)", getId(), getName());
    }
}
