package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

/**
 * A magazine (a series of issues) of the catalog.
 */
public interface IMagazine {

    String getId();

    String getName();
}
