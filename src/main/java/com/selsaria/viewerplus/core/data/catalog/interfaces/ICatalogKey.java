package com.selsaria.viewerplus.core.data.catalog.interfaces;

import java.util.Map;

/**
 * Identifies a catalog section: its label, app, section id and the magazines it shows.
 * toString() gives the label.
 */
public interface ICatalogKey {

    String getAppId();

    String getSectionId();

    String[] getMagazineIds();

    /**
     * @return true when the section shows one issue per page
     */
    boolean isSingleView();

    boolean isSelectedAtStartUp();

    /**
     * @return true when the main item of the section is shown at start up
     */
    boolean mainItemAtStartUp();

    /**
     * @return issue properties an issue must have (same values) to be shown, or null
     */
    Map<String, String> getProperties();
}
