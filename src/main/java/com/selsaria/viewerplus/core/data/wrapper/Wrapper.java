package com.selsaria.viewerplus.core.data.wrapper;

import java.util.Map;

/**
 * An object backed by one database row, held as a column-name to value map.
 */
public interface Wrapper {

    /**
     * The backing row itself, not a copy.
     */
    Map<String, Object> unwrap();
}
