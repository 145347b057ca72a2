package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

/**
 * Reader layout of an issue: pages shown side by side in each orientation.
 */
public interface IIssueReaderProperties {

    int getNumPagesPortrait();

    int getNumPagesLandscape();
}
